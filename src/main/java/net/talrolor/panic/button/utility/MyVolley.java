/*
 * Keeps one lazily created RequestQueue for the whole process. Callers fetch it through
 * getInstance and add requests through addToRequestQueue. The queue is never shut down or
 * replaced.
 */
package net.talrolor.panic.button.utility;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One Volley request queue for the app.
 */
public class MyVolley {

    /**
     * Created on the first getInstance call and never cleared afterwards.
     */
    private static MyVolley mInstance;
    private RequestQueue mRequestQueue;

    private MyVolley(Context context) {
        // Using the application context keeps the queue from holding on to whichever Activity or
        // Service happened to call first.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so that two threads calling at the same time still build only one queue; the
     * context argument is ignored after the first call.
     */
    public static synchronized MyVolley getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyVolley(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Volley runs the request on its own threads and delivers the reply on the main thread.
        mRequestQueue.add(req);
    }

    /**
     * Makes HttpsURLConnection trust every certificate and host name.
     */
    @SuppressLint({"TrustAllX509TrustManager", "BadHostnameVerifier"})
    public static void trustAllHosts() {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{};
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }
        }};
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
