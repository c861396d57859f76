/*
 * Drives MyFirebaseMessagingService through Robolectric under HostRunner. Each test builds a
 * data-only push from key/value pairs, hands it to a newly created service, then reads back the
 * posted notification and the intent behind its tap. The tests cover routing by the "type" field
 * and by markers inside "message" ("==" for a link, "##" and "@" for a map point), along with
 * sound and mute handling, responder logout and the saving of a new token. Preferences are the
 * default shared preferences of Host.app(), the same store the assertions expect the service to
 * write.
 */
package net.talrolor.panic.button;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import net.talrolor.panic.button.activities.AdminNotification;
import net.talrolor.panic.button.activities.MapActivity;
import net.talrolor.panic.button.activities.PressButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

import standin.host.Host;
import standin.host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void followMeOpensAdminNotification() {
        // A push carrying only a message opens AdminNotification and passes the text on unchanged.
        Intent tap = tapOf(push("message", "Follow-me: Ann is on her way"));
        assertEquals(AdminNotification.class.getName(), tap.getComponent().getClassName());
        assertEquals("Follow-me: Ann is on her way", tap.getStringExtra("message"));
    }

    @Test
    public void type3OpensAdminNotificationWithSound() {
        Notification n = push("type", "3", "message", "Road closed on Main St");
        assertEquals("Road closed on Main St", tapOf(n).getStringExtra("message"));
        // A non-null sound shows that type 3 sets an alert sound when alerts are not muted.
        assertNotNull(n.sound);
    }

    @Test
    public void type4WithoutResponderGivesNothing() {
        // Uses send rather than push, because this case expects no notification and push would
        // fail its count check.
        send("type", "4", "message", "{\"user_name\":\"Ann Lee\"}");
        assertTrue(notifications().isEmpty());
        // Nothing from the JSON message, such as the user name, may be written to preferences.
        assertFalse(prefs().contains("name"));
    }

    @Test
    public void linkMessageOpensTheLink() {
        // The text after "==" becomes the URI of an ACTION_VIEW intent.
        Intent tap = tapOf(push("message", "Watch this==https://video.example/clip"));
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://video.example/clip", tap.getDataString());
    }

    @Test
    public void locationMessageOpensMapAtThePoint() {
        // After "##", the part before "@" is the latitude and the part after it the longitude:
        // -33.92 and 18.42 here.
        Intent tap = tapOf(push("message", "Alert here##-33.92@18.42"));
        assertEquals(MapActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("intentAction", tap.getAction());
        assertTrue(tap.getBooleanExtra("isStartedByNotification", false));
        // A tolerance is used because the doubles are parsed from text.
        assertEquals(-33.92, tap.getDoubleExtra("latNotify", 0), 1e-9);
        assertEquals(18.42, tap.getDoubleExtra("longNotify", 0), 1e-9);
    }

    @Test
    public void type5LogsTheResponderOut() {
        // Set to true first, so the assertion below shows that the type 5 push cleared it.
        prefs().edit().putBoolean("isResponderLoggedIn", true).apply();
        Notification n = push("type", "5", "message", "You were logged out");
        // The read defaults to true, so the check passes only if the key was written as false, not
        // merely removed.
        assertFalse(prefs().getBoolean("isResponderLoggedIn", true));
        assertEquals(PressButton.class.getName(), tapOf(n).getComponent().getClassName());
    }

    @Test
    public void resetPasswordOpensTheLink() {
        // For reset_pwd the tapped link comes from the "link" field, not from the message text.
        Intent tap = tapOf(push("type", "reset_pwd", "message", "Reset your password", "link", "http://127.0.0.1:18080/reset/abc"));
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://127.0.0.1:18080/reset/abc", tap.getDataString());
    }

    @Test
    public void auraServiceOpensPressButtonWithExtras() {
        Intent tap = tapOf(push("type", "aura_service", "message", "Aura responder dispatched"));
        assertEquals(PressButton.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("aura_service", false));
        // The extra is a fixed text, not the push message.
        assertEquals("Aura Service Msg", tap.getStringExtra("aura_service_msg"));
    }

    @Test
    public void mutedAlertsHaveNoSound() {
        // Muting must win even for type 3, which otherwise sets a sound.
        prefs().edit().putBoolean("muteAlerts", true).apply();
        Notification n = push("type", "3", "message", "Quiet please");
        assertNull(n.sound);
        // From Android 8 the channel's sound plays, not the notification's
        assertNull(((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()).getSound());
    }

    @Test
    public void newTokenIsSavedForAllReaders() {
        // The token has to land in two stores: the "successive_firebase" file and the default
        // preferences.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok-123");
        assertEquals("tok-123", Host.app().getSharedPreferences("successive_firebase", 0).getString("regId", null));
        assertEquals("tok-123", prefs().getString("regId", null));
    }

    private static void send(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x");
        // data holds keys and values alternately; an odd count would run past the end of the
        // array.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // A new service instance handles every message, so no state carries over between sends
        // through the service object.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private static Notification push(String... data) {
        send(data);
        List<Notification> all = notifications();
        // Counts every notification posted so far, not only the newest one.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static List<Notification> notifications() {
        // Robolectric's shadow of the manager records every notification posted.
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tapOf(Notification n) {
        // The saved intent is the one the PendingIntent was built from, so its component, action
        // and extras can be checked without firing it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }
}
