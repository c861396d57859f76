/*
 * Receives an alarm broadcast, keeps its context in a field and writes one debug log line; it does
 * nothing else.
 */
package net.talrolor.panic.button;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnAlarmReceiver extends BroadcastReceiver
{

    Context context;

    String tag = "--Live Tracker--";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        Log.d(tag,"Alarm reciever called Deep");
    }

}
