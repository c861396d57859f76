/*
 * Exercises the app's network layer against the local test server: the AESBase64Wrapper token
 * round trip, the follow-me start and stop tasks, a MultipartUtility upload carrying a file and an
 * encrypted token, and two HTTPS tasks that must leave the process-wide HttpsURLConnection
 * defaults in place. Tests that write to the server use an imei built from System.nanoTime, so
 * records left by other tests never match. Results are checked in what ServerStandIn recorded
 * (alerts, uploads), not only in the replies.
 */
package net.talrolor.panic.button;

import android.os.AsyncTask;

import net.talrolor.panic.button.async.GetCompaniesAsync;
import net.talrolor.panic.button.async.ResponderAutoLoginLogoutAsync;
import net.talrolor.panic.button.async.SendLocationTrack;
import net.talrolor.panic.button.async.StopLocationTrack;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(HostRunner.class)
public class NetProtocolTest {

    @Test
    public void tokenRoundTripAndPlainBodyThrows() throws Exception {
        AESBase64Wrapper wrapper = new AESBase64Wrapper();
        // The value holds a non-ASCII character, so equality after the round trip also requires
        // multi-byte UTF-8 text to survive encryption and Base64.
        String json = "{\"imei\":\"42\",\"name\":\"Zoë\"}";
        assertEquals(json, wrapper.decodeAndDecrypt(wrapper.encryptAndEncode(json)));
        try {
            // A plain JSON error body is not a token, so decodeAndDecrypt must throw. Reaching
            // fail means it returned a value instead. The catch accepts any Exception type.
            wrapper.decodeAndDecrypt("{\"Message\":\"Not found\"}");
            fail("a plain body is not a token");
        } catch (Exception expected) {
        }
    }

    @Test
    public void locationTrackTasksStartAndStopAFollowMe() throws Exception {
        String imei = "net-track-" + System.nanoTime();
        HashMap<String, String> form = new HashMap<>();
        form.put("imei", imei);
        form.put("user_fname", "Ann");
        form.put("user_mobile_no", "0821234567");
        // Registers the imei through the plain form API before the tracking tasks post for it.
        new RestApi().getResponseNew(Constants.REGISTRATION_URL, form);
        // get() blocks until the AsyncTask is done, so the server record exists before it is read.
        // The arguments are imei, latitude, longitude and company name, in that order.
        new SendLocationTrack(Host.app()).execute(imei, "-26.2041", "28.0473", "Own Guard").get();
        assertEquals(Boolean.TRUE, followMe(imei).get("active"));
        new StopLocationTrack(Host.app()).execute(imei, "-26.2042", "28.0474", "Own Guard").get();
        assertEquals(Boolean.FALSE, followMe(imei).get("active"));
    }

    /**
     * The follow-me record is the alert whose isPanic is "0"; panic alerts carry "1". Returns the
     * first match, or null, which makes the caller's get throw rather than fail an assertion.
     */
    private static Map<String, Object> followMe(String imei) {
        for (Map<String, Object> a : ServerStandIn.alerts()) if (imei.equals(a.get("imei")) && "0".equals(a.get("isPanic"))) return a;
        return null;
    }

    @Test
    public void multipartWithFileReachesServer() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        // The byte cast wraps i modulo 256, so the 3000-byte file cycles through every byte value
        // 0 to 255. Any text conversion of the upload would change the stored size or content.
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        FileOutputStream out = new FileOutputStream(photo);
        out.write(bytes);
        out.close();
        String imei = "net-multipart-" + System.nanoTime();

        MultipartUtility multipart = new MultipartUtility(Constants.REGISTRATION_URL, "UTF-8");
        multipart.addFilePart("file", photo);
        multipart.addFormField("token", new AESBase64Wrapper().encryptAndEncode(
                new JSONObject().put("imei", imei).put("user_fname", "Ann").put("user_mobile_no", "0821234567").toString()));
        // finish() returns the response body, which is itself a token and must be decrypted before
        // its JSON can be read.
        String reply = new AESBase64Wrapper().decodeAndDecrypt(multipart.finish());

        assertEquals("1", new JSONObject(reply).getJSONObject("data").getString("success"));
        Map<String, Object> upload = null;
        // Keeps the last matching upload, not the first.
        for (Map<String, Object> u : ServerStandIn.uploads()) if (imei.equals(u.get("owner"))) upload = u;
        assertNotNull(upload);
        assertEquals("file", upload.get("field"));
        assertEquals(photo.getName(), upload.get("filename"));
        assertEquals(bytes.length, ((Number) upload.get("size")).intValue());
    }

    @Test
    public void companyListAndAvailabilityTasksKeepTheCertificateAndHostChecks() {
        // The defaults are captured before either task starts. assertSame afterwards fails if a
        // task installed a different default verifier or socket factory, even one equal in
        // behaviour.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        AsyncTask<?, ?, ?> companies = new GetCompaniesAsync(Host.app(), Constants.RESPONDER_GET_COMPANIES_URL,
                new JSONObject(), "responders").execute();
        AsyncTask<?, ?, ?> availability = new ResponderAutoLoginLogoutAsync(Host.app(), "Net Test Security", "net-" + System.nanoTime(),
                "1", null).execute();
        // Both tasks must reach FINISHED, so any change they make to the defaults has already
        // happened when the assertions run.
        Host.waitFor(() -> companies.getStatus() == AsyncTask.Status.FINISHED && availability.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(sockets, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
