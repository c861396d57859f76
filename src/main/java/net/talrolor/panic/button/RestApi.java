/*
 * Sends a form-encoded POST and returns the reply body. getPostDataString joins the URL-encoded
 * pairs with "&", and getResponseNew writes them as UTF-8 and then reads the body line by line.
 * Any exception is logged, and the text read so far is returned. An empty string can therefore
 * mean either a failure or an empty reply.
 */
package net.talrolor.panic.button;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Form POST of the params to the url. Returns the reply body as text ("" when the request fails).
 */
public class RestApi {

    private static final String TAG = RestApi.class.getSimpleName();

    public String getResponseNew(String url, HashMap<String, String> params) {
        StringBuilder response = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Both limits are 30 seconds, given in milliseconds. Exceeding either throws, and the
            // method returns whatever it has read.
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(params));
            writer.flush();
            writer.close();
            os.close();

            // For codes of 400 and above the body is on the error stream, since getInputStream
            // throws for them. This lets the caller see the server's error text.
            InputStream in = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                    ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            conn.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "getResponseNew: " + url, e);
        }
        return response.toString();
    }

    private String getPostDataString(HashMap<String, String> params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Pair order follows HashMap iteration and is unspecified, e.g. {a=1, b=x y} may give
        // "b=x+y&a=1". A null key or value makes encode throw.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
