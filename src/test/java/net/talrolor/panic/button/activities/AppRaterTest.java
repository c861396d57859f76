/*
 * Checks that AppRater's rate dialog is not stacked when it is requested while already showing,
 * and that either answer closes it so the next request shows it again. "Rate now" must start an
 * activity whose data is a market details link for the app's own package.
 */
package net.talrolor.panic.button.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class AppRaterTest {

    @Test
    public void eachAnswerClosesItAndTheNextAskShowsItAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new AppRater().showRateDialog(activity);
        new AppRater().showRateDialog(activity);  // the 15 s refresh while it is showing
        // ShadowDialog keeps every dialog ever shown, so the count rises only when a new dialog
        // appears. The second call while the first is up must add none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        click(DialogInterface.BUTTON_NEGATIVE);  // No thanks
        new AppRater().showRateDialog(activity);
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        click(DialogInterface.BUTTON_POSITIVE);  // Rate now
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        new AppRater().showRateDialog(activity);
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    private void click(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        // Idles the main looper so dismissal work posted by the click runs before the next show
        // request.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
