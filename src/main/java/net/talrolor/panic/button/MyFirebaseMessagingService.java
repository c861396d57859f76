/*
 * Turns Firebase data messages into system notifications. onMessageReceived reads the "message",
 * "type" and "link" values from the payload. It keeps the link and this service as context in
 * fields, then passes body and type to generateNotification. That method makes a notification
 * channel on API 26 and up, then walks an if/else chain in which the first matching test decides
 * what the notification shows, which screen it opens and which preferences or static fields it
 * updates. Every branch that posts uses the static NOTIFICATION_ID, then increments it, and reads
 * the "muteAlerts" preference to decide on sound.
 */
package net.talrolor.panic.button;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.talrolor.panic.button.activities.AdminNotification;
import net.talrolor.panic.button.activities.MapActivity;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.ResponderNotification;
import net.talrolor.panic.button.activities.SplashScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String NOTIFICATION_CHANNEL_ID = "BullHorns";
    NotificationCompat.Builder builder;
    /**
     * Static, so it keeps counting across messages while the process lives and starts again at 0
     * when the class is loaded anew. Each posted notification takes the current value and bumps
     * it, so new alerts stack beside older ones instead of replacing them.
     */
    static int NOTIFICATION_ID = 0;
    Bitmap bitmap;
    public static final int notifyID = 9001;
    /**
     * Written only by the location branch with the last coordinates received; being public and
     * static, they hold the most recent pair for any class that reads them.
     */
    public static double latNotify, longNotify;

    /**
     * Holds the "link" value of the latest message; only the "reset_pwd" branch reads it, so
     * onMessageReceived must set it before generateNotification runs.
     */
    private String resetPasswordUrl;
    /**
     * Set in onMessageReceived and used throughout generateNotification, so calling
     * generateNotification before any message has arrived finds it null.
     */
    Context context;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        context = this;
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData());

        // Each get returns null when its key is absent; a missing type is allowed, and such
        // messages are then routed by the body text alone.
        String body = remoteMessage.getData().get("message");
        String type = remoteMessage.getData().get("type");
        resetPasswordUrl = remoteMessage.getData().get("link");
        generateNotification(body, type);
    }

    @Override
    public void onNewToken(String token) {
        // Hands each refreshed Firebase registration token to SplashScreen.saveToken.
        SplashScreen.saveToken(this, token);
    }


    @TargetApi(16)
    public void generateNotification(String body, String type) {
        // One timestamp for whichever branch runs, shown through setWhen.
        long when = System.currentTimeMillis();

        Log.e("notificationManager", body + "");
        Log.e("notificationManager", type + "");
        Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://"
                + context.getPackageName() + "/raw/siren");
        Log.e("notificationManager", sound + "");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = getString(R.string.app_name);
        // The channel's user-visible name is the app name as well.
        String description = getString(R.string.app_name);
        // From API 26 the channel's sound plays, not the notification's, and a channel keeps the
        // sound it was made with: muted alerts go to a channel of their own, without sound.
        boolean muted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
        // Muted alerts use the channel id "BullHornsMuted", all others "BullHorns".
        String channelId = muted ? NOTIFICATION_CHANNEL_ID + "Muted" : NOTIFICATION_CHANNEL_ID;

         /*
       If Android API Level is 26 or higher, you need to create a
       notification channel. Without a valid notification channel, you will
       not be able to see your notifications.
        */
        if (Build.VERSION.SDK_INT >= 26) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, description,
                    NotificationManager.IMPORTANCE_HIGH);
            // A null sound leaves the muted channel silent.
            notificationChannel.setSound(muted ? null : sound, attributes);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The tests run in order and the first match wins, so a body containing "==" or "##" is
        // handled as a link or location message even when its type is "5", "reset_pwd" or
        // "aura_service". "Follow-me" text counts only when no type came with the message.
        if (type == null && body != null && body.contains("Follow-me")) {
            Intent intent = new Intent(context, AdminNotification.class);
            intent.putExtra("message", body);
            // Every branch uses request code 0. With FLAG_UPDATE_CURRENT, a pending intent that
            // matches an earlier one (same target, action and data; extras are ignored in the
            // match) receives the newest extras, so older notifications for the same screen open
            // with the latest values.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Notification.Builder(context, channelId) exists only from API 26; older versions use
            // the one-argument builder and have no channels.
            Notification.Builder custombuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                custombuilder = new Notification.Builder(context, channelId)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            } else {
                custombuilder = new Notification.Builder(context)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            }
            Notification notification = custombuilder.build();
            // Auto-cancel removes the notification from the shade once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Below API 26 the sound comes from this field; from 26 the channel's sound applies
            // instead. The preference is read again here, with the same key and default as muted.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false)) {
                notification.sound = sound;
            }
            // Adds the device's default vibration to the defaults the builder already set.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
            NOTIFICATION_ID = NOTIFICATION_ID + 1;

        } else if (type != null && type.equals("3")) {
            // Type "3" handles the body exactly as the Follow-me case does: the text is shown, and
            // tapping opens AdminNotification with the message.
            Intent intent = new Intent(context, AdminNotification.class);
            intent.putExtra("message", body);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder custombuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                custombuilder = new Notification.Builder(context, channelId)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            } else {
                custombuilder = new Notification.Builder(context)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            }
            Notification notification = custombuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false)) {
                notification.sound = sound;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID = NOTIFICATION_ID + 1;

        } else if (type != null && type.equals("4")) {
            // These start as null. If the body is not valid JSON or lacks a key, getString throws,
            // the fields not yet read stay null, and the notification still posts with them.
            String userName = null;
            String latitude = null;
            String longitude = null;
            String userContact = null;
            String userImageUrl = null;

            // Also refreshes the static SplashScreen.preferences, which other classes share.
            SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Type "4" alerts are shown only while a responder is logged in; otherwise nothing is
            // posted and the id is not consumed.
            if (SplashScreen.preferences.getBoolean("isResponderLoggedIn", false)) {
                try {
                    // Here the body is itself a JSON object that must hold user_name,
                    // current_latitude, current_longitude, contact_no and image, since getString
                    // throws on any missing key.
                    JSONObject alertJson = new JSONObject(body);

                    userName = alertJson.getString("user_name");
                    latitude = alertJson.getString("current_latitude");
                    longitude = alertJson.getString("current_longitude");
                    userContact = alertJson.getString("contact_no");
                    userImageUrl = alertJson.getString("image");

                    // Keeps the caller's details in preferences under name, lat, lon, contact and
                    // imageUrl, so they remain after this call. Each apply writes asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("name", userName).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lat", latitude).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lon", longitude).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("contact", userContact).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("imageUrl", userImageUrl).apply();

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(context, ResponderNotification.class);
                intent.putExtra("userName", userName);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("userContact", userContact);
                intent.putExtra("userImage", userImageUrl);
                // FLAG_ONE_SHOT lets this pending intent be sent only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder custombuilder;
                // The shown text is fixed; the caller's details reach ResponderNotification only
                // through the intent extras.
                if (Build.VERSION.SDK_INT >= 26) {
                    custombuilder = new Notification.Builder(context, channelId)
                            .setContentTitle(appName)
                            .setSmallIcon(R.drawable.bullhorns_favicon)
                            .setContentText("Alert! A user has pressed for panic")
                            .setStyle(new Notification.BigTextStyle().bigText(null))
                            .setContentIntent(pendingIntent)
                            .setWhen(when);
                } else {
                    custombuilder = new Notification.Builder(context)
                            .setContentTitle(appName)
                            .setSmallIcon(R.drawable.bullhorns_favicon)
                            .setContentText("Alert! A user has pressed for panic")
                            .setStyle(new Notification.BigTextStyle().bigText(null))
                            .setContentIntent(pendingIntent)
                            .setWhen(when);
                }
                Notification notification = custombuilder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false)) {
                    notification.sound = sound;
                }
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notificationManager.notify(NOTIFICATION_ID, notification);
                NOTIFICATION_ID = NOTIFICATION_ID + 1;
            }

        }

        // Message with a link: "text==url"
        else if (body != null && body.contains("==")) {
            // split takes a regex, but "==" has no special meaning in one. Only the first two
            // parts are used, so "Watch==x==y" gives text "Watch" and link "x". Text must follow
            // "==": a body ending in it yields a single part, and index 1 then throws.
            String realmessage = body.split("==")[0];
            String videoLink = body.split("==")[1];


            // An implicit view intent, so the system picks whichever app handles the link, such as
            // a browser.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(videoLink));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder custombuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                custombuilder = new Notification.Builder(context, channelId)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + realmessage)
                        .setStyle(new Notification.BigTextStyle().bigText(realmessage))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            } else {
                custombuilder = new Notification.Builder(context)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + realmessage)
                        .setStyle(new Notification.BigTextStyle().bigText(realmessage))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            }
            Notification notification = custombuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false)) {
                notification.sound = sound;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID = NOTIFICATION_ID + 1;
        }

        // Message with a location: "text##lat@long"
        else if (body != null && body.contains("##")) {

            String message = body.split("##")[0];

            String latLongNotify = body.split("##")[1];
            String notifyLat = latLongNotify.split("@")[0];
            String notifyLong = latLongNotify.split("@")[1];


            Intent intent = new Intent(context, MapActivity.class);
            intent.putExtra("isStartedByNotification", true);
            // CLEAR_TOP with SINGLE_TOP reuses a MapActivity already in the task and delivers this
            // intent to it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("latNotify", Double.parseDouble(notifyLat));
            intent.putExtra("longNotify", Double.parseDouble(notifyLong));
            // The same coordinates are also kept in the static fields.
            latNotify = Double.parseDouble(notifyLat);
            longNotify = Double.parseDouble(notifyLong);
            intent.setAction("intentAction");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder custombuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                custombuilder = new Notification.Builder(context, channelId)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            } else {
                custombuilder = new Notification.Builder(context)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            }
            Notification notification = custombuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false)) {
                notification.sound = sound;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID = NOTIFICATION_ID + 1;
        }

        // Auto logout notification
        else if (type != null && type.equals("5")) {
            // Clears the responder login flag, so later type "4" alerts are dropped until it is
            // set again.
            SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn", false).apply();
            Log.e(TAG, "generateNotification: " + "AUTO LOGOUT NOTIFICATION");
            Intent intent = new Intent(context, PressButton.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder custombuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                custombuilder = new Notification.Builder(context, channelId)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            } else {
                custombuilder = new Notification.Builder(context)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            }
            Notification notification = custombuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false)) {
                notification.sound = sound;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID = NOTIFICATION_ID + 1;
        }

        // Password reset notification
        else if (type != null && type.equals("reset_pwd")) {

            // Opens resetPasswordUrl, the "link" value of this same message, in whatever app
            // handles it.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(resetPasswordUrl));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder custombuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                custombuilder = new Notification.Builder(context, channelId)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            } else {
                custombuilder = new Notification.Builder(context)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            }
            Notification notification = custombuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false)) {
                notification.sound = sound;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID = NOTIFICATION_ID + 1;

        } else if (type != null && type.equals("aura_service")) {

            // Opens PressButton with the aura_service flag set and a fixed aura_service_msg text.
            Intent intent = new Intent(context, PressButton.class);
            intent.putExtra("aura_service_msg", "Aura Service Msg");
            intent.putExtra("aura_service",true);
            // NEW_TASK with CLEAR_TASK drops the app's existing task and starts PressButton as the
            // root of a fresh one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("intentAction");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder custombuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                custombuilder = new Notification.Builder(context, channelId)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText("" + body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            } else {
                custombuilder = new Notification.Builder(context)
                        .setContentTitle(appName)
                        .setSmallIcon(R.drawable.bullhorns_favicon)
                        .setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(when);
            }
            Notification notification = custombuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false)) {
                notification.sound = sound;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID = NOTIFICATION_ID + 1;
        }
    }

}
