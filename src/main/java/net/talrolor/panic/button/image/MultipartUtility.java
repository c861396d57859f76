/*
 * Writes a multipart/form-data body straight onto an HTTP connection. The constructor opens the
 * connection and its stream; then addFormField and addFilePart can be called any number of times,
 * in the order the parts should appear, and finish must come last and only once. Headers and text
 * go through the PrintWriter in the given charset, while file bytes go straight to the raw stream,
 * so the writer is flushed around each raw write to keep bytes in order.
 */
package net.talrolor.panic.button.image;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends a multipart/form-data POST request. finish() returns the reply body.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private HttpURLConnection httpConn;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary comes from the clock, e.g. a time of 123 gives "===123===", and it
        // separates every part.
        boundary = "===" + System.currentTimeMillis() + "===";

        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        // Both connecting and each read give up after 30 seconds.
        httpConn.setConnectTimeout(30000);
        httpConn.setReadTimeout(30000);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream opens the connection, so a bad URL or unreachable host fails
        // here in the constructor.
        outputStream = httpConn.getOutputStream();
        // Auto-flush acts only on println, not on append, so the methods below flush on their own.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        // The value is written as is; a null value is written as the text "null".
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                .append(LINE_FEED);
        // The content type is guessed from the file's extension, e.g. "photo.jpg" gives
        // image/jpeg.
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Headers must reach the stream before the raw file bytes, or they would come out after
        // them.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        // The line break after the bytes ends the part before the next boundary.
        writer.append(LINE_FEED);
        writer.flush();
    }

    public String finish() throws IOException {
        StringBuilder response = new StringBuilder();

        writer.append("--" + boundary + "--").append(LINE_FEED);
        // Closing the writer also closes the request stream and ends the body, so no part can be
        // added after this.
        writer.close();

        int status = httpConn.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so a reply of "a" and "b" on two lines comes back as
                // "ab".
                response.append(line);
            }
            reader.close();
            httpConn.disconnect();
        } else {
            // Any status other than 200 becomes an IOException carrying that status.
            throw new IOException("Server returned non-OK status: " + status);
        }
        return response.toString();
    }
}
