/*
 * Sends a responder's profile and availability update to a server as a multipart POST, then logs
 * the responder out when the server accepts an "unavailable" update. doInBackground puts every
 * non-null field into one JSON object, encrypts it into a single "token" form field, optionally
 * attaches an image file, and decrypts and parses the reply into the status and message fields.
 * onPostExecute then reads status on the main thread. showDialog and createAutoLogoutNotification
 * are two other ways to end the session: a blocking dialog and an ongoing notification. Each path
 * clears the same "isResponderLoggedIn" preference and leads to PressButton.
 */
package net.talrolor.panic.button.async;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.SplashScreen;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponderUpdateAsync extends AsyncTask<Void, Void, Void> {
    private static final String TAG = ResponderUpdateAsync.class.getSimpleName();
    /**
     * Endpoint that receives the multipart request built in doInBackground.
     */
    String url;
    HashMap<String, String> requestParams = new HashMap<String, String>();
    String security_company, contact_no, password;
    /**
     * Filled from data.Status in the reply; stays 0 when the request, decryption or parsing fails,
     * and onPostExecute then does nothing.
     */
    private int status;
    private Context context;
    /**
     * A null field is left out of the JSON payload entirely rather than sent empty.
     */
    private String first_name, last_name, image, device_token, longitude, latitude,
            email, imei, isAvailable, totalLogin, isRouteRequest;
    private String message;
    private String response;
    private JSONObject jsonObject;
    private static final String NOTIFICATION_CHANNEL_ID = "BullHorns";

    /**
     * Values are stored untouched; trimming happens only when the payload is built. context must
     * be an Activity if the logout path in onPostExecute is taken, because it is cast there.
     */
    public ResponderUpdateAsync(Context context, String url, String security_company, String contact_no,
                                String password, String first_name, String last_name, String image,
                                String device_token, String latitude, String longitude, String email, String imei,
                                String isAvailable, String totalLogin, String isRouteRequest) {
        this.url = url;
        this.security_company = security_company;
        this.contact_no = contact_no;
        this.password = password;
        this.context = context;
        this.first_name = first_name;
        this.last_name = last_name;
        this.image = image;
        this.device_token = device_token;
        this.longitude = longitude;
        this.latitude = latitude;
        this.email = email;
        this.imei = imei;
        this.isAvailable = isAvailable;
        this.totalLogin = totalLogin;
        this.isRouteRequest = isRouteRequest;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... voids) {

        // A task cancelled before it starts makes no request, and status stays 0.
        if (isCancelled()) {
            return null;
        }
        try {
            final MultipartUtility multipartUtility = new MultipartUtility(url, "UTF-8");
            JSONObject sendingObject = new JSONObject();
            // image is a local file path; the file part is added only when a path is given.
            if (image != null) {
                multipartUtility.addFilePart("image", new File(image));
            }

            // first_name through longitude are trimmed before sending, while email, imei,
            // totalLogin, isRouteRequest and isAvailable go as given. Latitude is sent under "lat"
            // and longitude under "lang". A failure here is only logged, and whatever was put so
            // far is still sent.
            try {
                if (first_name != null)
                    sendingObject.put("first_name", first_name.trim());
                if (last_name != null)
                    sendingObject.put("last_name", last_name.trim());
                if (password != null)
                    sendingObject.put("password", password.trim());
                if (contact_no != null)
                    sendingObject.put("contact_no", contact_no.trim());
                if (security_company != null)
                    sendingObject.put("security_company", security_company.trim());
                if (device_token != null)
                    sendingObject.put("device_token", device_token.trim());
                if (latitude != null)
                    sendingObject.put("lat", latitude.trim());
                if (longitude != null)
                    sendingObject.put("lang", longitude.trim());
                // device_type is always set, so the payload is never an empty object.
                sendingObject.put("device_type", "android");
                if (email != null)
                    sendingObject.put("email", email);
                if (imei != null)
                    sendingObject.put("imei", imei);
                if (totalLogin != null)
                    sendingObject.put("total_login", totalLogin);
                if (isRouteRequest != null)
                    sendingObject.put("is_route_request", isRouteRequest);
                if (isAvailable != null)
                    sendingObject.put("is_available", isAvailable);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The whole JSON string becomes the single "token" field, so the server sees the
            // individual fields only after decrypting it.
            AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
            String encryptedParam = aesBase64Wrapper.encryptAndEncode(sendingObject.toString());
            multipartUtility.addFormField("token", encryptedParam);

            // finish sends the request and returns the body. An IOException here or earlier skips
            // decryption and leaves response null.
            response = multipartUtility.finish();
            try {
                // If decryption throws, response keeps the raw body, and the parse below is
                // attempted on it unchanged.
                AESBase64Wrapper aesBase64Wrapper1 = new AESBase64Wrapper();
                response = aesBase64Wrapper1.decodeAndDecrypt(response);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (response != null) {
                // Expects {"data":{"Status":<int>,"Message":<string>}}; a missing key throws
                // JSONException, which leaves status at 0.
                jsonObject = new JSONObject(response);
                JSONObject data = jsonObject.getJSONObject("data");
                status = data.getInt("Status");
                message = data.getString("Message");
            } else {
                // Reached when the request failed and response was never assigned.
                Log.e(TAG, "doInBackground: " + response);
                // Toasts must be shown from the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Please Try Again!", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Only a status of 200 acts; any other value, including the default 0 after a failure,
        // leaves the screen as it is.
        if (status == 200) {
            // isAvailable "0" with status 200 clears the login flag, opens PressButton with
            // FROM_RESPONDER true and closes the current screen. "1" or null changes nothing.
            if (isAvailable != null && isAvailable.equals("0")) {
                SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn",false).apply();
                Intent intent = new Intent(context,PressButton.class);
                intent.putExtra("FROM_RESPONDER",true);
                context.startActivity(intent);
                ((Activity) context).finish();
            }

        } else {

        }

    }

    /**
     * The context parameter shadows the field. The dialog cannot be cancelled, so the user must
     * press OK, which clears the flag with a synchronous commit before finishing and opening
     * PressButton without the FROM_RESPONDER extra.
     */
    public void showDialog(Context context, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Setting Dialog Message
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        // Setting OK Button
        alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn",false).commit();
                ((Activity) context).finish();
                Intent intent = new Intent(context, PressButton.class);
                context.startActivity(intent);
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Clears the login flag and posts an ongoing notification. Tapping it opens PressButton in a
     * new, cleared task. Because ID 0 is reused, a later call replaces the earlier notification.
     */
    private void createAutoLogoutNotification() {
        SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn",false).apply();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.i(TAG, "Received Start Foreground Intent ");
        Intent notificationIntent = new Intent(context, PressButton.class);
        notificationIntent.setAction("com.truiton.foregroundservice.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        // Points to the raw "siren" resource inside this app's package.
        final Uri sound = Uri.parse("android.resource://"
                + context.getPackageName() + "/raw/" + "siren");

        Intent closeIntent = new Intent(context, PressButton.class);
        closeIntent.setAction("com.panic.action.activate");
        PendingIntent pcloseIntent = PendingIntent.getActivity(context, 0,
                closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(context, PressButton.class);
        pcloseIntent = PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The launcher icon is scaled to 128x128 for the large notification icon.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        String channelName = context.getString(R.string.app_name);
        // From API 26 the sound comes from the channel. Once a channel with this ID exists, the
        // system ignores later changes to its sound, so muted alerts use a channel without sound.
        boolean mute_alerts = PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean("muteAlerts", false);
        // Example: with muteAlerts true the ID becomes NOTIFICATION_CHANNEL_ID + "Muted", a
        // channel created with no sound.
        String channelId = mute_alerts ? NOTIFICATION_CHANNEL_ID + "Muted" : NOTIFICATION_CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            AudioAttributes audioAttributes = new AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(mute_alerts ? null : sound, audioAttributes);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Notification notification;

        // Builders from API 26 must be given the channel ID, which then decides the sound. The
        // older builder takes none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, channelId)
                    .setContentTitle(
                            context.getString(R.string.app_name))
                    .setTicker(context.getString(R.string.app_name))
                    .setStyle(
                            new Notification.BigTextStyle().bigText(context
                                    .getString(R.string.auto_logout_txt))) //contentText
                    .setSmallIcon(R.drawable.bullhorns_favicon)
                    .setLargeIcon(
                            Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build();
        } else {
            notification = new Notification.Builder(context)
                    .setContentTitle(
                            context.getString(R.string.app_name))
                    .setTicker(context.getString(R.string.app_name))
                    .setStyle(
                            new Notification.BigTextStyle().bigText(context
                                    .getString(R.string.auto_logout_txt))) //contentText
                    .setSmallIcon(R.drawable.bullhorns_favicon)
                    .setLargeIcon(
                            Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build();
        }


        // Below API 26 the notification's own sound plays.
        if (!mute_alerts)
            notification.sound = sound;
        // Vibration is added whether or not alerts are muted.
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        mNotificationManager.notify(
                0, notification);
    }

}
