/*
 * Maps the result code of an SMS send report to a readable message, logs it and shows it as a
 * toast. RESULT_OK is success, and the four SmsManager error codes each get their own text. Any
 * other code is reported as "SMS not sent: " followed by its number.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Sent callback of SmsManager.sendMultipartTextMessage: reports the result code.
 */
public class SmsSentReceiver extends BroadcastReceiver {

    private static final String TAG = SmsSentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String result;
        // getResultCode reads the code attached to this broadcast. The default case reads it again
        // to put the number into the text.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                result = "SMS sent";
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                result = "SMS not sent: generic failure";
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                result = "SMS not sent: no service";
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                result = "SMS not sent: null PDU";
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                result = "SMS not sent: radio off";
                break;
            default:
                result = "SMS not sent: " + getResultCode();
                break;
        }
        Log.d(TAG, "onReceive: " + result);
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }
}
