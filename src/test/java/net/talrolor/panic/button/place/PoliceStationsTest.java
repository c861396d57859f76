/*
 * Covers the police-station lookup on PressButtonResponder, both with ServerStandIn answering and
 * with it down inside ServerStandIn.downDuring. The user is placed at a fixed point before the
 * screen is built. One click lists stations in an AlertDialog, and a second call, for the picked
 * item, yields the dial intent. Each result arrives after a delay, so every check waits with
 * Host.waitFor for a dialog, a toast or a started intent.
 */
package net.talrolor.panic.button.place;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.activities.PressButtonResponder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class PoliceStationsTest {

    /**
     * The police button lists the stand-in's stations within 5 km of the user, nearest first; a pick dials it.
     * While the places service is down, the button says no station was found and a pick that gets no details says
     * no number is available.
     */
    @Test
    public void policeButtonListsNearbyStationsAndPickDials() {
        Application app = (Application) Host.app();
        Host.launch();
        // The location is set before the screen is built, so the station search starts from this
        // point.
        Host.locateAt(-26.204, 28.047);

        PressButtonResponder screen = Robolectric.buildActivity(PressButtonResponder.class).setup().get();
        ServerStandIn.downDuring(() -> {
            screen.findViewById(R.id.local_police_img_btn).performClick();
            Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && screen.getString(R.string.no_police_data)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        });
        screen.findViewById(R.id.local_police_img_btn).performClick();
        // The latest dialog may still be the earlier message-only one, so the wait lasts until a
        // dialog with a list view is showing.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);

        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = list.getListView();
        assertEquals(3, items.getCount());
        assertEquals("Marula Street Police Station", items.getItemAtPosition(0));
        assertEquals("Jacaranda Park Police Station", items.getItemAtPosition(1));
        assertEquals("Kloofview Police Station", items.getItemAtPosition(2));

        ShadowApplication shadowApp = shadowOf(app);
        ServerStandIn.downDuring(() -> {
            // Item 1 is Jacaranda Park; with the server down its details are missing and only the
            // toast appears.
            shadowOf(list).clickOnItem(1);
            Host.waitFor(() -> "Sorry! No Phonenumber is available".equals(ShadowToast.getTextOfLatestToast()));
        });
        shadowOf(list).clickOnItem(1);
        // A one-element array lets the waiting lambda keep the found intent between polls, since a
        // captured local must be effectively final.
        final Intent[] dial = new Intent[1];
        Host.waitFor(() -> {
            Intent next;
            // Other started activities are drained and skipped until the first ACTION_DIAL; once
            // one is kept, draining stops.
            while (dial[0] == null && (next = shadowApp.getNextStartedActivity()) != null) {
                if (Intent.ACTION_DIAL.equals(next.getAction())) dial[0] = next;
            }
            return dial[0] != null;
        });
        // The number is dialled as given, spaces included.
        assertEquals("tel:011 555 0102", dial[0].getDataString());
    }
}
