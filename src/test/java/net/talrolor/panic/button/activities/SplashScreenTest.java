/*
 * Checks where SplashScreen sends the user. On a first start it requests four runtime permissions
 * and moves on to Registration even when every one is denied. On later starts the target is chosen
 * from flags in the default shared preferences. Host.launch returns the intent that was started,
 * and each step adds flags on top of those set before it.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import standin.host.Host;
import standin.host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class SplashScreenTest {

    @Test
    public void firstStartAsksForThePermissionsAndOpensRegistrationWhateverTheAnswer() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The permission request is the only thing started before an answer, so the next call
        // finds nothing.
        assertNull(shadowOf(splash).getNextStartedActivity().getComponent());  // the system's permission dialog
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // Every requested permission is answered as denied; the screen must still finish and hand
        // over to Registration.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertTrue(splash.isFinishing());
        assertEquals(Registration.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startLandsWhereTheSavedStateSays() {
        // With no flags saved, a start leads to Registration, and launching fills the static
        // SplashScreen.preferences.
        assertEquals(Registration.class.getName(), Host.launch().getComponent().getClassName());
        assertNotNull(SplashScreen.preferences);

        // Preferences are not cleared between launches, so each later target is picked while every
        // earlier flag is still true; ResponderHome wins with valid_user and
        // IS_COMPANY_NAME_INLIST both set.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("valid_user", true).apply();
        assertEquals(PressButton.class.getName(), Host.launch().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("IS_COMPANY_NAME_INLIST", true).apply();
        assertEquals(PressButtonResponder.class.getName(), Host.launch().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("isResponderLoggedIn", true)
                .putString("company_name", "Own Guard").apply();
        Intent home = Host.launch();
        assertEquals(ResponderHome.class.getName(), home.getComponent().getClassName());
        // The company name saved in preferences is handed on as the COMPANY extra.
        assertEquals("Own Guard", home.getStringExtra("COMPANY"));
    }
}
