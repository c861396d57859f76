/*
 * Host stand-in: on a device, the content providers that Firebase and the Facebook SDK declare in their
 * manifests initialise them before the app runs; Robolectric starts no content provider, so this
 * Application does that initialisation instead. It also makes Robolectric's device a phone that can text:
 * telephony features on, and an SMS service (Robolectric registers none, and SmsManager needs one).
 */
package standin.host;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IInterface;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        smsService();
    }

    /** The phone's SMS service: SIM 1 is the SMS SIM; what is sent is read back through ShadowSmsManager. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void smsService() {
        try {
            Class iSms = Class.forName("com.android.internal.telephony.ISms");
            Object service = Proxy.newProxyInstance(iSms.getClassLoader(), new Class[]{iSms}, (proxy, method, args) ->
                    method.getName().equals("asBinder") ? new Binder()
                            : method.getReturnType() == int.class ? (Object) 1
                            : method.getReturnType() == boolean.class ? (Object) false : null);
            ShadowServiceManager.addBinderService("isms", iSms, (IInterface) service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
