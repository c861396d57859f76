/*
 * Exercises ShakeService as PressButton starts it after Registration has turned shaking on. Each
 * case builds that chain, then sets the app's process importance and fires a shake by calling the
 * detector's listener through reflection. The result is read from shown dialogs that contain
 * tv_timer, from started activities or from the service's state. The shake and countdown flags on
 * PressButton and PressButtonResponder are static, so they are reset before every case.
 */
package net.talrolor.panic.button.services;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.CheckBox;

import com.squareup.seismic.ShakeDetector;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.PressButtonResponder;
import net.talrolor.panic.button.activities.Registration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import standin.host.Host;
import standin.host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class ShakeServiceTest {

    private Application app;

    @Before
    public void setUp() {
        // These four flags are static fields of the screens, not of one instance, so each case
        // starts with all of them false.
        app = (Application) Host.app();
        PressButton.showTimerDialogBool = false;
        PressButton.isShakeDialogRunning = false;
        PressButtonResponder.showTimerDialogBoolRespo = false;
        PressButtonResponder.isShakeDialogRunningRespo = false;
    }

    @Test
    public void shakeWithAppInFrontShowsCountdownOfOpenScreen() throws Exception {
        ShakeService service = shakeServiceStartedByPanicScreen();
        setAppInFront(true);
        // No countdown may be showing before the shake, so the one counted afterwards comes from
        // it.
        assertEquals(0, countdownDialogs());
        shake(service);
        assertEquals(1, countdownDialogs());
    }

    @Test
    public void shakeWithAppInBackgroundOpensPanicScreenWithCountdown() throws Exception {
        ShakeService service = shakeServiceStartedByPanicScreen();
        setAppInFront(false);
        assertEquals(0, countdownDialogs());
        shake(service);
        assertPanicScreenOpensWithCountdown();
    }

    @Test
    public void shakeInBackgroundAfterACountdownRanOutOpensPanicScreenWithCountdown() throws Exception {
        ShakeService service = shakeServiceStartedByPanicScreen();
        setAppInFront(true);
        shake(service);
        // Twenty-one seconds of main-looper time let the countdown run out, which the next line
        // confirms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(0, countdownDialogs());
        while (shadowOf(app).getNextStartedActivity() != null) ;  // the company call the panic made
        // The second shake, made from the background, must still open the panic screen after a
        // countdown has ended.
        setAppInFront(false);
        shake(service);
        assertPanicScreenOpensWithCountdown();
    }

    private void assertPanicScreenOpensWithCountdown() {
        // Only the next started activity is read; it must be PressButton.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PressButton.class.getName(), opened.getComponent().getClassName());
        // The screen is built from the started intent, so its extras decide whether the countdown
        // appears.
        Robolectric.buildActivity(PressButton.class, opened).setup();
        assertEquals(1, countdownDialogs());
    }

    @Test
    public void shakeAfterShakingDeactivatedStopsService() throws Exception {
        ShakeService service = shakeServiceStartedByPanicScreen();
        // A fresh Registration unchecks the option that the service was started with; the next
        // shake must make the service stop itself.
        Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
        ((CheckBox) registration.findViewById(R.id.isShakeActivated)).setChecked(false);
        shake(service);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anotherStartCommandListensOnceAndTheEndedServiceNoLonger() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added before the service starts, so its detector has a sensor to
        // register with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShakeService service = shakeServiceStartedByPanicScreen();
        // A second start command, with start id 2, must not add a second sensor listener, and
        // onDestroy must remove the one there is.
        service.onStartCommand(null, 0, 2);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        service.onDestroy();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    /**
     * The user turns shaking on in Registration and goes on to the panic screen (PressButton: company not
     * in the list), which starts the service.
     */
    private ShakeService shakeServiceStartedByPanicScreen() {
        // Shaking is checked before PressButton is built, since the service is started only when
        // shaking is on.
        Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
        ((CheckBox) registration.findViewById(R.id.isShakeActivated)).setChecked(true);
        Robolectric.buildActivity(PressButton.class,
                new Intent(app, PressButton.class).putExtra("FROM_REGISTRATION", true)).setup();
        Intent started;
        // Started services are read in order until one targets ShakeService; the assert fails once
        // the queue is empty without one.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("the panic screen started no ShakeService", started);
        } while (started.getComponent() == null || !ShakeService.class.getName().equals(started.getComponent().getClassName()));
        // The service is built from that same intent and receives one start command with flags 0
        // and start id 1.
        return Robolectric.buildService(ShakeService.class, started).create().startCommand(0, 1).get();
    }

    private void setAppInFront(boolean inFront) {
        // A single process entry with the app's package name; FOREGROUND counts as in front,
        // CACHED as in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** What the accelerometer detector reports on a shake. */
    private static void shake(ShakeService service) throws Exception {
        // Reflection reads the private "sd" detector and the seismic ShakeDetector's private
        // "listener", then calls hearShake directly with no accelerometer samples; renaming either
        // field makes getDeclaredField throw NoSuchFieldException.
        Field detector = ShakeService.class.getDeclaredField("sd");
        detector.setAccessible(true);
        Field listener = ShakeDetector.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((ShakeDetector.Listener) listener.get(detector.get(service))).hearShake();
    }

    /** Showing dialogs with the shake countdown (the home countdown uses the same layout). */
    private static int countdownDialogs() {
        int n = 0;
        // Dismissed dialogs stay in the shown list, so only those still showing and holding
        // tv_timer are counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.tv_timer) != null) n++;
        }
        return n;
    }
}
