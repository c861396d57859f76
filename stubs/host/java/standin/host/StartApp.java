/*
 * Host stand-in: the start command. Android would launch the app's launcher activity (SplashScreen) on a device;
 * here Robolectric does, through HostRunner (server stand-in running, libraries initialised), then opens the
 * screen SplashScreen starts and prints where the app lands. Run: mvn -B test -Dtest=StartApp
 */
package standin.host;

import android.app.Activity;
import android.content.Intent;

import net.talrolor.panic.button.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        System.out.println("Started SplashScreen (launcher)");
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            System.out.println("SplashScreen opened no screen");
            return;
        }
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity landed = Robolectric.buildActivity(screen, next).setup().get();
        System.out.println("The app landed on " + landed.getClass().getSimpleName() + ": \"" + landed.getTitle() + "\"");
    }
}
