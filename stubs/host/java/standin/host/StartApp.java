/*
 * Host stand-in: the start command. Android would launch the app's launcher activity (SplashScreen) on a device;
 * here Robolectric does, through HostRunner (server stand-in running, libraries initialised); the user grants
 * the permissions it asks for, then the screen SplashScreen starts is opened and where the app lands is
 * printed. Run: mvn -B test -Dtest=StartApp
 */
package standin.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        System.out.println("Started SplashScreen (launcher); the user grants the permissions it asks for");
        Intent next = Host.launch();
        if (next == null) {
            System.out.println("SplashScreen opened no screen");
            return;
        }
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity landed = Robolectric.buildActivity(screen, next).setup().get();
        System.out.println("The app landed on " + landed.getClass().getSimpleName() + ": \"" + landed.getTitle() + "\"");
    }
}
