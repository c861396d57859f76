/*
 * SERVER STAND-IN (stubs/server, not part of the app): stands in for the app's own server, the Aura API,
 * Google's web services and the vehicle lookup, which can't be had here. See ServerStandIn.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * SERVER STAND-IN (stubs/, not part of the app). It stands in for the outside services the app
 * talks to, which can't be had here: the app's own server (/api/...), the Aura API
 * (/panic-api/...), Google's web services (/maps/api/...) and the vehicle lookup (/NPS-API/).
 * It serves exactly the calls the app makes, in the formats the app's code writes and reads,
 * computing each reply from the request and the state it keeps in memory; its seed data
 * (companies, places, vehicles, Aura suppliers and responders) lives in stubs/server/data.
 * <p>
 * Pure JDK (com.sun.net.httpserver) plus org.json; no android.* classes, as it runs outside
 * Robolectric's sandbox. {@link #start()} binds 127.0.0.1 on the port of the system property
 * net.talrolor.panic.button.server (default http://127.0.0.1:18080; when another run holds that
 * port, it takes a free one and points the address settings that named it there). The static accessors let tests read back what it keeps, as plain java.util values.
 */
public final class ServerStandIn {

    static final Object LOCK = new Object();
    private static final String SETTING = "net.talrolor.panic.button.";
    static final long DAY = 24L * 60 * 60 * 1000;

    private static HttpServer server;
    static int trialDays = 30;
    private static volatile boolean down;
    private static final List<String> REQUESTS = new ArrayList<>();

    private ServerStandIn() {
    }

    /** Starts the stand-in once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            String configured = System.getProperty(SETTING + "server", "http://127.0.0.1:18080");
            URI uri = URI.create(configured);
            int port = uri.getPort() > 0 ? uri.getPort() : 80;
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpServer s;
            try {
                s = HttpServer.create(new InetSocketAddress(loopback, port), 50);
            } catch (BindException taken) {
                // Another run on this machine holds the port: take a free one and point the
                // address settings that named the configured one at it, before the app reads them.
                s = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
                String now = "http://127.0.0.1:" + s.getAddress().getPort();
                for (String k : new String[]{"server", "aura", "google", "vehicle"}) {
                    String v = System.getProperty(SETTING + k);
                    if (k.equals("server") || configured.equals(v)) System.setProperty(SETTING + k, now);
                }
                System.err.println("server stand-in: port " + port + " is taken; listening on " + now + " instead");
            }
            s.createContext("/", ServerStandIn::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "server-stand-in");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes the daemon flag of the thread that starts it: start it
            // from a daemon thread, so that the stand-in never keeps a JVM alive.
            Thread starter = new Thread(s::start, "server-stand-in-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("server stand-in could not start", e);
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    private static void handle(HttpExchange ex) throws IOException {
        Http.Reply reply;
        try {
            Http.Req r = Http.read(ex);
            synchronized (LOCK) {
                REQUESTS.add(r.method + " " + r.path);
                if (down) reply = Http.Reply.error(503, "Service unavailable");
                else if (r.path.startsWith("/api/")) reply = OwnServer.handle(r);
                else if (r.path.startsWith("/panic-api/")) reply = Aura.handle(r);
                else if (r.path.startsWith("/maps/api/")) reply = Google.handle(r);
                else if (r.path.startsWith("/NPS-API")) reply = Google.vehicle(r);
                else if (r.path.startsWith("/ppp/")) reply = OwnServer.track(r);
                else if (r.path.startsWith("/uploads/")) reply = OwnServer.upload(r);
                else if (r.path.equals("/privacy_policy") || r.path.equals("/terms_of_use")) reply = OwnServer.page(r);
                else if (r.path.startsWith("/images/")) reply = new Http.Reply(200, "image/png", Http.png(r.path.hashCode() & 0x7f7f7f | 0x404040));
                else reply = Http.Reply.error(404, "Not found: " + r.path);
            }
        } catch (Exception e) {
            reply = Http.Reply.error(500, "Server stand-in error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    static String resource(String name) {
        try (InputStream in = ServerStandIn.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IllegalStateException("seed data /" + name + " not on the class path");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- settings for tests

    /** Trial length in days (default 30), counted from the stand-in's own record of the first registration. */
    public static void setTrialDays(int days) {
        synchronized (LOCK) {
            trialDays = days;
        }
    }

    /** Runs the code while the stand-in answers nothing (a slow network): the replies come after it. */
    public static void holdReplies(Runnable during) {
        synchronized (LOCK) {
            during.run();
        }
    }

    /** Runs the code while every call the stand-in gets fails with 503 (the services are down). */
    public static void downDuring(Runnable during) {
        down = true;
        try {
            during.run();
        } finally {
            down = false;
        }
    }

    // ---------------------------------------------------------------- read-only accessors for tests

    /** "METHOD /path" of every request received, in order. */
    public static List<String> requests() {
        synchronized (LOCK) {
            return Collections.unmodifiableList(new ArrayList<>(REQUESTS));
        }
    }

    /** The registered user of this imei, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> user(String imei) {
        synchronized (LOCK) {
            JSONObject u = OwnServer.USERS.get(imei);
            return u == null ? null : (Map<String, Object>) Http.toJava(u);
        }
    }

    /** Registered responders (password as sent, is_available, lat/lang, image, total_login...). */
    public static List<Map<String, Object>> responders() {
        synchronized (LOCK) {
            return Http.toJavaList(OwnServer.RESPONDERS);
        }
    }

    /** Alerts: alert_id, imei, isPanic, type ("panic", "follow me", "aura panic"), started, locations [{latitude, longitude, time}], active, ended. */
    public static List<Map<String, Object>> alerts() {
        synchronized (LOCK) {
            return Http.toJavaList(OwnServer.ALERTS);
        }
    }

    /** Crime reports as sent, plus report_id and photo (URL) when a "file" part came. */
    public static List<Map<String, Object>> reports() {
        synchronized (LOCK) {
            return Http.toJavaList(OwnServer.REPORTS);
        }
    }

    /** Payments as sent (imei, order_id, payment_date, token_iap, security_company) plus valid_until. */
    public static List<Map<String, Object>> payments() {
        synchronized (LOCK) {
            return Http.toJavaList(OwnServer.PAYMENTS);
        }
    }

    /** Responder notifications made by responder_notify: imei, responder contact_no, distance_km, time. */
    public static List<Map<String, Object>> responderNotifications() {
        synchronized (LOCK) {
            return Http.toJavaList(OwnServer.NOTIFICATIONS);
        }
    }

    /** Uploaded files: name (served at /uploads/name), field, filename, contentType, size, path. */
    public static List<Map<String, Object>> uploads() {
        synchronized (LOCK) {
            return Http.toJavaList(OwnServer.UPLOAD_LIST);
        }
    }

    /** Aura callouts as the last GET would show them (with calloutlocations, status, cancelledByCustomer, the responder). */
    public static List<Map<String, Object>> callouts() {
        synchronized (LOCK) {
            return Http.toJavaList(Aura.snapshots());
        }
    }
}
