/*
 * Turns the result code of an SMS delivery report into a short message, which is logged and shown
 * as a toast. RESULT_OK means delivered and RESULT_CANCELED means not delivered. Any other code is
 * shown as its number.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Delivery callback of SmsManager.sendMultipartTextMessage: reports the result code.
 */
public class SmsDeliveredReceiver extends BroadcastReceiver {

    private static final String TAG = SmsDeliveredReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String result;
        // The code comes from the broadcast's result, which its sender sets, not from the intent
        // extras.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                result = "SMS delivered";
                break;
            case Activity.RESULT_CANCELED:
                result = "SMS not delivered";
                break;
            default:
                result = "SMS delivery result: " + getResultCode();
                break;
        }
        Log.d(TAG, "onReceive: " + result);
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }
}
