/*
 * Drives four screens through Robolectric, each after the setup it needs: the map, the recordings
 * list, the contact picker and the buy screen. The map and buy cases first call
 * ScreensFixture.registeredUser so that the app holds a registered user with a location fix. The
 * buy case also reads ServerStandIn.payments to see what reached the server. The contact picker
 * reads from PhoneBook, which is registered as the contacts provider before the screen is built.
 */
package net.talrolor.panic.button.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.talrolor.panic.button.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.billing.Billing;
import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class ScreensTest {

    @Test
    public void mapShowsTheNotifiedPointAndTheNextPushOnTop() {
        ScreensFixture.registeredUser(false);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, push(-33.9249, 18.4241)).setup();
        Host.waitFor(() -> true);
        GoogleMap map = ((SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapForHost();
        // The view pairs the user with the pushed point, so the camera is expected to centre on
        // the pushed coordinates.
        assertEquals(2, map.getMarkers().size());  // the user and the notified point
        assertEquals("-33.9249 18.4241", point(map.getCameraPosition().target));

        // A second push reaches the running screen through newIntent rather than a new activity.
        controller.newIntent(push(-29.8587, 31.0218));
        Marker last = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("-29.8587 31.0218", point(last.getPosition()));
        // The count stays at 2 after the second push, so the marker for -33.9249 18.4241 was
        // replaced rather than joined by a third.
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void audioListsRecordingsAndDeleteRemovesOne() throws Exception {
        // The screen is expected to list files from this folder; the empty file only has to exist,
        // and its name is what the row shows.
        File dir = new File(Environment.getExternalStorageDirectory() + "/BullHorn/");
        dir.mkdirs();
        File recording = new File(dir, "20240101120000audio.3gpp");
        new FileOutputStream(recording).close();
        AudioActivity screen = Robolectric.buildActivity(AudioActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_audio);
        // Without a measure and layout pass the RecyclerView creates no child views, and
        // getChildAt(0) below would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(recording.getName(), ((TextView) list.getChildAt(0).findViewById(R.id.tv_audio)).getText().toString());

        list.getChildAt(0).findViewById(R.id.cv_play).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals("content://net.talrolor.panic.button.provider", play.getData().toString().substring(0, 44));
        assertEquals("audio/*", play.getType());

        // The row's delete button only opens a confirmation; the file goes once the positive
        // button of the newest AlertDialog is clicked.
        list.getChildAt(0).findViewById(R.id.cv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        assertFalse(recording.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void contactListReturnsThePickedNumber() {
        // Registered under the contacts authority, so every phone-book query the screen makes
        // reaches PhoneBook.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneBook());
        ContactList screen = Robolectric.buildActivity(ContactList.class).setup().get();
        Host.grantAsked(screen);  // it asks for the phone book
        ListView list = screen.findViewById(R.id.lv_contacts);
        // Row 1 is the second PhoneBook row, shown as name and number joined by a newline.
        assertEquals("Bea Nel\n0827770002", list.getAdapter().getItem(1));

        // Picking position 1 must finish the screen with RESULT_OK and only the number, not the
        // name, in the "number" extra.
        list.performItemClick(null, 1, 1);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("0827770002", shadowOf(screen).getResultIntent().getStringExtra("number"));
    }

    @Test
    public void buyFromThePanicScreenPaysUnderTheRegisteredDeviceId() {
        String imei = ScreensFixture.registeredUser(false);
        PressButton panic = ScreensFixture.openPressButton().get();
        panic.findViewById(R.id.btn_buy).performClick();
        Intent buy = shadowOf(panic).getNextStartedActivity();
        // Billing is switched to paid before BuyActivity is built; the finally block switches it
        // back so later cases do not see the flag.
        Billing.setPaidForTest(true);
        try {
            BuyActivity screen = Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
            screen.findViewById(R.id.btn_buy_now).performClick();
            assertEquals(screen.getString(R.string.buy_paid), ((TextView) screen.findViewById(R.id.tv_buy_status)).getText().toString());
            // Passes once any payment recorded by ServerStandIn carries the imei that
            // registeredUser gave the device.
            Host.waitFor(() -> ServerStandIn.payments().stream().anyMatch(p -> imei.equals(p.get("imei"))));
        } finally {
            Billing.setPaidForTest(false);
        }
    }

    /**
     * Double's own string form is used, so -33.9249 prints as "-33.9249" and matches the expected
     * text.
     */
    private static String point(LatLng latLng) {
        return latLng.latitude + " " + latLng.longitude;
    }

    /**
     * Builds the intent a notification would deliver, with the pushed coordinates in latNotify and
     * longNotify.
     */
    private static Intent push(double lat, double lng) {
        return new Intent(Host.app(), MapActivity.class).setAction("intentAction").putExtra("isStartedByNotification", true)
                .putExtra("latNotify", lat).putExtra("longNotify", lng);
    }

    /** The phone book of the device. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection, but each row has two values in name,
            // number order; MatrixCursor.addRow throws IllegalArgumentException for any projection
            // that is not two columns long. Selection and sort are ignored, so each query returns
            // both rows in this order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Al Dube", "0826660001"});
            cursor.addRow(new Object[]{"Bea Nel", "0827770002"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only reads are served; these write calls change nothing and report zero rows or a
            // null Uri.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
