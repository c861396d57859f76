/*
 * Listens for device shakes in a started service and, while the isShakeActivated preference is
 * true, launches PressButton or PressButtonResponder or asks the running one to show its timer
 * dialog. onCreate puts the default shared preferences into SplashScreen.preferences, which
 * onStartCommand and the shake listener read afterward. Each start command calls detectShake,
 * which replaces any earlier detector; on API 26 and up it first posts a foreground notification
 * when shaking is enabled. Static flags on both screens keep a launch from happening while a shake
 * dialog runs. onTaskRemoved schedules a restart one second later.
 */
package net.talrolor.panic.button.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.squareup.seismic.ShakeDetector;

import java.util.List;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.PressButtonResponder;
import net.talrolor.panic.button.activities.SplashScreen;
import net.talrolor.panic.button.utility.Constants;

public class ShakeService extends Service{
    /**
     * Current detector, replaced on each detectShake call and stopped in onDestroy.
     */
    private ShakeDetector sd;
    private SensorManager sensorManager;
    /**
     * Set in onCreate; the shake listener passes it to isAppOnForeground.
     */
    public static Context context;

    @Override
    public void onCreate() {

        super.onCreate();
        context=this;
        // The listener and onStartCommand both read SplashScreen.preferences, so this must run
        // before any start command or shake is handled.
        SplashScreen.preferences= PreferenceManager.getDefaultSharedPreferences(ShakeService.this);
    }
private static final int NOTIFICATION_ID = -1;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start commands.
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.v("onStartCommand","onStartCommand");

        // Both branches call detectShake, so every API level starts listening; versions below M
        // also land in the else branch, where the inner O check fails and only detectShake runs.
        // Example: on API 26 with isShakeActivated true, the notification is posted first, then
        // detection starts.
        if((Build.VERSION.SDK_INT<Build.VERSION_CODES.O) && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            detectShake();

        }

else
{
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
// With isShakeActivated false on API 26 and up, no foreground notification is posted but detection
// still starts, and the first shake then stops the service.
if (SplashScreen.preferences.getBoolean("isShakeActivated", false))
        showForegroundNotification();
    }
    detectShake();
}

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        String NOTIFICATION_CHANNEL_ID = "net.talrolor.panic.button";
        String channelName = "My Background Service";
        // Repeated start commands pass the same channel id, so the same channel is reused.
        NotificationChannel chan = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(chan);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("BullHorns is running..")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Promotes the service to the foreground using id 2 and the ongoing notification built
        // above.
        startForeground(2, notification);
    }
    public void detectShake()
    {

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // The listener reads static state owned by SplashScreen, PressButton and
        // PressButtonResponder, and writes the two timer flags.
        ShakeDetector.Listener listener
                = new ShakeDetector.Listener() {
            @Override
            public void hearShake() {

                Log.v("hearShake","hearShake");
                // The preference is read on every shake, so turning it off takes effect at the
                // next shake.
                if (SplashScreen.preferences.getBoolean("isShakeActivated", false)) {
                    // Background case: a screen is opened in a new task.
                    if (!isAppOnForeground(context)) {
                        Log.e("isAppOnForeground", "hearShake: ");
                        // A launch happens only while neither screen's shake dialog is running.
                        if (!PressButton.isShakeDialogRunning && !PressButtonResponder.isShakeDialogRunningRespo) {
                            Log.e("isShakeDialogRunning1", "hearShake: ");
                            Intent intent = null;
                            // IS_COMPANY_NAME_INLIST picks the screen: false opens PressButton,
                            // true opens PressButtonResponder.
                            if (!SplashScreen.preferences.getBoolean("IS_COMPANY_NAME_INLIST", false)) {
                                intent = new Intent(ShakeService.this.getApplicationContext(), PressButton.class);

                                Log.v("isAppOnPressButton", "isAppOnForegroundPressButton");
                            } else {
                                intent = new Intent(ShakeService.this.getApplicationContext(), PressButtonResponder.class);
                                Log.v("isAppOnPressButton", "isAppOnForegroundPressButtonResponder");
                            }
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a service context rather than an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Both timer flags are set whichever screen was opened; the foreground
                            // branch below tests them.
                            PressButton.showTimerDialogBool = true;
                            PressButtonResponder.showTimerDialogBoolRespo = true;
                            Log.v("isAppOnForeground", "isAppOnForeground");
                        }
                    } else {
                        // Foreground case: when both timer flags are true, the chosen screen is
                        // launched again as in the background branch; otherwise the timer dialog
                        // is shown on the running activity.
                        if (PressButton.showTimerDialogBool && PressButtonResponder.showTimerDialogBoolRespo) {
                            Log.v("directact", "directact");

                            if (!PressButton.isShakeDialogRunning && !PressButtonResponder.isShakeDialogRunningRespo) {
                                Intent intent = null;
                                if (!SplashScreen.preferences.getBoolean("IS_COMPANY_NAME_INLIST", false))
                                    intent = new Intent(ShakeService.this.getApplicationContext(), PressButton.class);
                                else
                                    intent = new Intent(ShakeService.this.getApplicationContext(), PressButtonResponder.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                PressButton.showTimerDialogBool = true;
                                PressButtonResponder.showTimerDialogBoolRespo = true;
                            }

                        } else {

                            Log.e("showTimerDialogBool", "hearShake: ");
                            // Here too both dialogs must be idle.
                            if (!PressButton.isShakeDialogRunning && !PressButtonResponder.isShakeDialogRunningRespo) {
                                Log.e("isShakeDialogRunning", "hearShake: ");
                                // No dialog is shown when isResponderLoggedIn is true. The static
                                // pressButtonCtx or pressButtonResponderCtx must already hold a
                                // live activity, since shakeServiceTimerDialog is called on it
                                // directly.
                                if (!SplashScreen.preferences.getBoolean("isResponderLoggedIn", false)) {
                                    if (!SplashScreen.preferences.getBoolean("IS_COMPANY_NAME_INLIST", false))
                                        PressButton.pressButtonCtx.shakeServiceTimerDialog(PressButton.pressButtonCtx);
                                    else
                                        PressButtonResponder.pressButtonResponderCtx.shakeServiceTimerDialog(PressButtonResponder.pressButtonResponderCtx);
                                }
                            }
                        }
                    }
                }
                else {
                    Log.v("HearShake", "hearShake");
                    // With shaking turned off in preferences, the service ends itself on the first
                    // shake it hears.
                    stopSelf();
                }

            }
        };

                // Each start command runs detectShake again; the earlier detector is stopped so
                // one shake is heard once.
                if (sd != null) sd.stop();
                sd = new ShakeDetector(listener);
                sd.setSensitivity(Constants.SHAKE_SENSTIVITY);
                // Registers with the sensor manager fetched above; the listener then runs on each
                // detected shake.
                sd.start(sensorManager);


    }
    @Override
    public void onDestroy() {
        // Without this the detector keeps listening after the service has stopped.
        if (sd != null) sd.stop();
        super.onDestroy();
    }

    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as background, so the listener takes the launch path.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process whose name equals this package and whose importance is foreground
            // counts; any other case ends in false.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Schedule a restart of this service shortly after the task is removed
        Intent i = new Intent(getApplicationContext(), this.getClass());
        i.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets this pending intent be used only once; request code 1 identifies it.
        PendingIntent service = PendingIntent.getService(
               getApplicationContext(), 1, i,
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so a sleeping device may start the service
        // later than the 1000 ms given here.
        alarm.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                service);
    }}
