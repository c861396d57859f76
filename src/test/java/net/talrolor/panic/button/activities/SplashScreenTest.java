package net.talrolor.panic.button.activities;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.host.Host;
import standin.host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class SplashScreenTest {

    @Test
    public void startLandsWhereTheSavedStateSays() {
        assertEquals(Registration.class.getName(), start().getComponent().getClassName());
        assertNotNull(SplashScreen.preferences);

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("valid_user", true).apply();
        assertEquals(PressButton.class.getName(), start().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("IS_COMPANY_NAME_INLIST", true).apply();
        assertEquals(PressButtonResponder.class.getName(), start().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("isResponderLoggedIn", true)
                .putString("company_name", "Own Guard").apply();
        Intent home = start();
        assertEquals(ResponderHome.class.getName(), home.getComponent().getClassName());
        assertEquals("Own Guard", home.getStringExtra("COMPANY"));
    }

    private Intent start() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
