/*
 * Host stand-in: Robolectric plays the Android device and system that run this app (there is no device here).
 * This runner starts the server stand-in (stubs/server) that the app's settings point at; robolectric.properties
 * adds the rest of the host's part: HostApplication initialises the libraries whose content providers Android
 * would start, and ShadowGoogleApiAvailability answers the Play services availability check.
 * Every test and the start command (StartApp) run through it.
 */
package standin.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.server.ServerStandIn;

public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        ServerStandIn.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // the server is another machine: one instance for the whole run, outside the device's sandbox
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.server")
                .build();
    }
}
