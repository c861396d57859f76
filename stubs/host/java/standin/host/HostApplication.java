/*
 * Host stand-in: on a device, the content providers that Firebase and the Facebook SDK declare in their
 * manifests initialise them before the app runs; Robolectric starts no content provider, so this
 * Application does that initialisation instead.
 */
package standin.host;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
    }
}
