/*
 * SERVER STAND-IN (stubs/server, not part of the app): stands in for the app's own server, the Aura API,
 * Google's web services and the vehicle lookup, which can't be had here. See ServerStandIn.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.server.Http.obj;
import static standin.server.Http.put;
import static standin.server.Http.s;

/**
 * Part of the server stand-in (see {@link ServerStandIn}): stands in for the app's own server
 * (Constants.SERVER_HOST + "/api/<name>"), which can't be had here.
 * <p>
 * Protocol, as the app's callers write and read it: the request carries one form field "token"
 * (url-encoded form or multipart) = AES/Base64 of a JSON object; the reply body is the same
 * encoding of {"data": {...}}. A request without "token" (the plain RestApi calls) is read from
 * its form fields and answered with plain JSON, fields at the top level. An HTTP error carries
 * plain JSON {"Message": "..."}.
 * <p>
 * Calls (POST /api/...): registration (multipart, photo part "file"), user_details, companies,
 * ppp, panic_activate, panic_deactivate (isPanic "1" panic, "0" / alert_type "follow me"
 * follow-me, "2" Aura panic), responder_distance, responder_notify, add_crime (multipart, "file"),
 * responder_login, responder_forgot_password, responder_registration and responder_update
 * (multipart, "image"), responder_auto_login_logout; plain form: trial_details, payment_details.
 * GET /ppp/{code} shows what a tracking link tracks; GET /uploads/{name} serves an uploaded file;
 * GET /privacy_policy and /terms_of_use are the plain pages the menu's links open.
 */
final class OwnServer {

    static final Map<String, JSONObject> USERS = new LinkedHashMap<>();
    static final List<JSONObject> RESPONDERS = new ArrayList<>();
    static final List<JSONObject> ALERTS = new ArrayList<>();
    static final List<JSONObject> REPORTS = new ArrayList<>();
    static final List<JSONObject> PAYMENTS = new ArrayList<>();
    static final List<JSONObject> NOTIFICATIONS = new ArrayList<>();
    static final List<JSONObject> RESETS = new ArrayList<>();
    static final List<JSONObject> UPLOAD_LIST = new ArrayList<>();
    private static final Map<String, Http.Part> UPLOADS = new LinkedHashMap<>();
    /** imei -> the stand-in's own time of the first registration (the trial counts from it). */
    private static final Map<String, Long> REGISTERED_AT = new LinkedHashMap<>();
    /** PPP tracking code -> imei. */
    private static final Map<String, String> TRACK_CODES = new LinkedHashMap<>();
    private static final JSONArray COMPANIES = Http.parse(ServerStandIn.resource("companies.json")).optJSONArray("companies");
    private static final long SUBSCRIPTION_DAYS = 365;
    private static int nextId = 1;

    private OwnServer() {
    }

    static Http.Reply handle(Http.Req r) throws Exception {
        String name = r.path.substring("/api/".length());
        if (!"POST".equals(r.method)) return Http.Reply.error(405, "Use POST for /api/" + name);
        boolean token = r.form.containsKey("token");
        JSONObject in;
        if (token) {
            try {
                in = new JSONObject(Http.decrypt(r.form.get("token")));
            } catch (Exception e) {
                return Http.Reply.error(400, "The token could not be read");
            }
        } else {
            in = new JSONObject();
            for (Map.Entry<String, String> e : r.form.entrySet()) put(in, e.getKey(), e.getValue());
        }
        JSONObject out;
        switch (name) {
            case "registration": out = registration(in, r); break;
            case "user_details": out = userDetails(in); break;
            case "companies": out = companies(r); break;
            case "ppp": out = ppp(in, r); break;
            case "panic_activate": out = panicActivate(in); break;
            case "panic_deactivate": out = panicDeactivate(in); break;
            case "responder_distance": out = responderDistance(in, false); break;
            case "responder_notify": out = responderDistance(in, true); break;
            case "add_crime": out = addCrime(in, r); break;
            case "responder_login": out = responderLogin(in); break;
            case "responder_forgot_password": out = responderForgotPassword(in); break;
            case "responder_registration": out = responderRegistration(in, r); break;
            case "responder_update": out = responderUpdate(in, r); break;
            case "responder_auto_login_logout": out = responderAutoLoginLogout(in); break;
            case "trial_details": return Http.Reply.json(200, trialDetails(in));
            case "payment_details": return Http.Reply.json(200, paymentDetails(in));
            default: return Http.Reply.error(404, "Unknown call /api/" + name);
        }
        if (!token) return Http.Reply.json(200, out);
        return Http.Reply.text(200, Http.encrypt(obj("data", out).toString()));
    }

    // ------------------------------------------------------------------ users

    private static final String[] USER_FIELDS = {"user_fname", "user_lname", "user_email", "user_mobile_no",
            "first_contact", "second_contact", "third_contact", "fourth_contact", "fifth_contact",
            "country_name", "radius", "security_company_name", "emergency_no", "home_latitude", "home_longitude"};

    private static JSONObject registration(JSONObject in, Http.Req r) {
        String imei = s(in, "imei");
        if (imei.isEmpty()) return obj("success", "0", "message", "The device id is missing.");
        if (s(in, "user_fname").isEmpty() || s(in, "user_mobile_no").isEmpty())
            return obj("success", "0", "message", "First name and mobile number are required.");
        JSONObject u = USERS.get(imei);
        boolean isNew = u == null;
        if (isNew) {
            u = obj("user_id", String.valueOf(nextId++));
            // The trial counts from the stand-in's own time of the first registration; a later
            // profile update (which sends a new registration_date) does not restart it.
            REGISTERED_AT.put(imei, ServerStandIn.now());
            USERS.put(imei, u);
        }
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("user_id") && !(k.equals("registration_date") && !isNew)) put(u, k, in.opt(k));
        }
        for (String f : USER_FIELDS) if (!u.has(f)) put(u, f, "");
        Http.Part photo = r.file("file");
        if (photo != null) put(u, "user_photo", store(photo, r, imei));
        return obj("success", "1", "user_id", s(u, "user_id"),
                "message", isNew ? "Registration successful." : "Your details have been updated.");
    }

    private static JSONObject userDetails(JSONObject in) {
        JSONObject u = USERS.get(s(in, "imei"));
        if (u == null) return obj("success", "0", "message", "User not Found");
        return obj("success", "1", "user_info", Http.copy(u));
    }

    private static JSONObject companies(Http.Req r) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < COMPANIES.length(); i++) {
            JSONObject c = Http.copy(COMPANIES.optJSONObject(i));
            put(c, "company_image", r.base() + "/images/" + s(c, "company_name").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-") + ".png");
            list.put(c);
        }
        return obj("Status", 200, "Message", list.length() + " companies", "response", list);
    }

    // ------------------------------------------------------------------ alerts

    private static JSONObject ppp(JSONObject in, Http.Req r) {
        String imei = s(in, "imei");
        if (!USERS.containsKey(imei)) return obj("success", "0", "message", "User not Found");
        String code = null;
        for (Map.Entry<String, String> e : TRACK_CODES.entrySet()) if (e.getValue().equals(imei)) code = e.getKey();
        if (code == null) {
            code = Long.toString(Math.abs((imei + ServerStandIn.now() + TRACK_CODES.size()).hashCode()), 36) + TRACK_CODES.size();
            TRACK_CODES.put(code, imei);
        }
        return obj("success", "1", "url", r.base() + "/ppp/" + code);
    }

    /** GET /ppp/{code}: the tracking link the PPP reply gives: the user's alerts and their locations. */
    static Http.Reply track(Http.Req r) {
        String imei = TRACK_CODES.get(r.path.substring("/ppp/".length()));
        if (imei == null) return Http.Reply.error(404, "Unknown tracking link");
        JSONObject u = USERS.get(imei);
        JSONArray alerts = new JSONArray();
        for (JSONObject a : ALERTS) if (s(a, "imei").equals(imei)) alerts.put(Http.copy(a));
        return Http.Reply.json(200, obj("name", s(u, "user_fname") + " " + s(u, "user_lname"), "alerts", alerts));
    }

    static Http.Reply page(Http.Req r) {
        String title = r.path.equals("/privacy_policy") ? "Privacy policy" : "Terms of use";
        return new Http.Reply(200, "text/html; charset=UTF-8", ("<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>A plain page of the server stand-in.</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String kind(JSONObject in) {
        if (s(in, "alert_type").equalsIgnoreCase("follow me")) return "0";
        String k = s(in, "isPanic");
        return k.isEmpty() ? "1" : k;
    }

    private static JSONObject openAlert(String imei, String kind) {
        for (JSONObject a : ALERTS) {
            if (s(a, "imei").equals(imei) && s(a, "isPanic").equals(kind) && a.optBoolean("active")) return a;
        }
        return null;
    }

    private static void addLocation(JSONObject a, JSONObject in, String time) {
        if (s(in, "latitude").isEmpty() && s(in, "longitude").isEmpty()) return;
        a.optJSONArray("locations").put(obj("latitude", s(in, "latitude"), "longitude", s(in, "longitude"), "time", time));
    }

    private static String time(JSONObject in, String key) {
        String t = s(in, key);
        return t.isEmpty() ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ServerStandIn.now())) : t;
    }

    private static JSONObject panicActivate(JSONObject in) {
        String imei = s(in, "imei");
        JSONObject u = USERS.get(imei);
        if (u == null) return obj("success", "0", "error", "User not Found", "message", "User not Found");
        String kind = kind(in);
        JSONObject a = openAlert(imei, kind);
        boolean isNew = a == null;
        if (isNew) {
            a = obj("alert_id", String.valueOf(nextId++), "imei", imei, "user_id", s(u, "user_id"),
                    "security_company_name", s(in, "security_company_name"), "isPanic", kind,
                    "type", kind.equals("0") ? "follow me" : kind.equals("2") ? "aura panic" : "panic",
                    "is_medical_emergency", s(in, "is_medical_emergency"), "started", time(in, "panic_log_time"),
                    "active", true, "locations", new JSONArray());
            ALERTS.add(a);
        }
        addLocation(a, in, time(in, "panic_log_time"));
        return obj("success", "1", "alert_id", s(a, "alert_id"),
                "message", isNew ? "Alert started." : "Location updated.");
    }

    private static JSONObject panicDeactivate(JSONObject in) {
        String imei = s(in, "imei");
        if (!USERS.containsKey(imei)) return obj("success", "0", "error", "User not Found", "message", "User not Found");
        JSONObject a = openAlert(imei, kind(in));
        if (a == null) return obj("success", "0", "error", "No active alert", "message", "No active alert to stop.");
        String t = s(in, "deactivation_time").isEmpty() ? time(in, "panic_log_time") : s(in, "deactivation_time");
        addLocation(a, in, t);
        put(a, "active", false);
        put(a, "ended", t);
        return obj("success", "1", "alert_id", s(a, "alert_id"), "message", "Alert stopped.");
    }

    // ------------------------------------------------------------------ responders, as seen by users

    /** Company names compare without case and without a "- region" suffix. */
    private static String company(String name) {
        return name.split("-")[0].trim().toLowerCase(Locale.US);
    }

    private static JSONObject responderDistance(JSONObject in, boolean notify) {
        JSONObject u = USERS.get(s(in, "imei"));
        if (u == null) return obj("Status", "400", "Message", "No user registered on this device.");
        double lat = Http.num(s(in, "lat")), lng = Http.num(s(in, "lang"));
        if (Double.isNaN(lat) || Double.isNaN(lng)) return obj("Status", "400", "Message", "No location given.");
        String comp = company(s(in, "security_company_name").isEmpty() ? s(u, "security_company_name") : s(in, "security_company_name"));
        double range = Http.num(s(u, "radius"));
        if (Double.isNaN(range) || range <= 0) range = 10;
        List<JSONObject> near = new ArrayList<>();
        double nearest = Double.MAX_VALUE;
        for (JSONObject p : RESPONDERS) {
            double d = Http.distanceKm(lat, lng, Http.num(s(p, "lat")), Http.num(s(p, "lang")));
            if (company(s(p, "security_company")).equals(comp) && s(p, "is_available").equals("1") && d <= range) {
                near.add(p);
                nearest = Math.min(nearest, d);
            }
        }
        String within = " within " + Http.km(range) + ".";
        if (near.isEmpty()) return obj("Status", "503", "Message", "No responders available" + within);
        if (!notify) return obj("Status", "200", "responderNumber", String.valueOf(near.size()),
                "Message", near.size() + " responder(s)" + within);
        for (JSONObject p : near) {
            NOTIFICATIONS.add(obj("imei", s(in, "imei"), "contact_no", s(p, "contact_no"), "latitude", lat, "longitude", lng,
                    "distance_km", Http.distanceKm(lat, lng, Http.num(s(p, "lat")), Http.num(s(p, "lang"))), "time", ServerStandIn.now()));
        }
        return obj("Status", "success", "responder-distance", Http.km(nearest), "Message", near.size() + " responder(s) notified.");
    }

    // ------------------------------------------------------------------ crime reports

    private static JSONObject addCrime(JSONObject in, Http.Req r) {
        String imei = s(in, "imei");
        if (!USERS.containsKey(imei)) return obj("success", 0, "error", "User not Found");
        if (s(in, "type").isEmpty() || s(in, "description").isEmpty())
            return obj("success", 0, "error", "The crime type and details are required.");
        if (Double.isNaN(Http.num(s(in, "lat"))) || Double.isNaN(Http.num(s(in, "lng"))))
            return obj("success", 0, "error", "The location is missing.");
        JSONObject rep = Http.copy(in);
        put(rep, "report_id", String.valueOf(nextId++));
        Http.Part photo = r.file("file");
        if (photo != null) put(rep, "photo", store(photo, r, imei));
        REPORTS.add(rep);
        return obj("success", 1, "report_id", s(rep, "report_id"), "message", "Thank you, the report was received.");
    }

    // ------------------------------------------------------------------ responders

    private static JSONObject findResponder(String comp, String contact, String imei) {
        for (JSONObject p : RESPONDERS) {
            if (!company(s(p, "security_company")).equals(company(comp))) continue;
            if (!contact.isEmpty() ? s(p, "contact_no").equals(contact) : !imei.isEmpty() && s(p, "imei").equals(imei)) return p;
        }
        return null;
    }

    private static JSONObject responderLogin(JSONObject in) {
        String contact = s(in, "contact_no"), password = s(in, "password");
        if (contact.isEmpty() || password.isEmpty())
            return obj("Status", 400, "Message", "Contact number and password are required.");
        JSONObject p = findResponder(s(in, "security_company"), contact, "");
        if (p == null) return obj("Status", 404, "Message", "No responder with this contact number is registered for this company.");
        if (!s(p, "password").equals(password)) return obj("Status", 401, "Message", "Incorrect password.");
        put(p, "is_available", "1");
        put(p, "imei", s(in, "imei"));
        put(p, "total_login", String.valueOf((int) Http.num("0" + s(p, "total_login")) + 1));
        put(p, "last_login", ServerStandIn.now());
        JSONObject pub = obj("responder_id", s(p, "responder_id"), "first_name", s(p, "first_name"), "last_name", s(p, "last_name"),
                "image", s(p, "image"), "contact_no", s(p, "contact_no"), "email", s(p, "email"), "security_company", s(p, "security_company"));
        return obj("Status", 200, "Message", "Login successful.", "response", new JSONArray().put(pub));
    }

    private static JSONObject responderForgotPassword(JSONObject in) {
        String comp = s(in, "security_company_name");
        JSONObject p = null;
        for (JSONObject q : RESPONDERS) {
            if (s(q, "contact_no").equals(s(in, "contact_no")) && s(q, "email").equalsIgnoreCase(s(in, "email"))
                    && (comp.isEmpty() || company(s(q, "security_company")).equals(company(comp)))) p = q;
        }
        if (p == null) return obj("status", "0", "msg", "No responder is registered with this contact number and email.");
        RESETS.add(obj("contact_no", s(p, "contact_no"), "email", s(p, "email"), "time", ServerStandIn.now()));
        return obj("status", "1", "msg", "A link to reset your password has been sent to " + s(p, "email") + ".");
    }

    private static void update(JSONObject p, JSONObject in, Http.Req r) {
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("responder_id")) put(p, k, in.opt(k));
        }
        Http.Part image = r.file("image");
        if (image != null) put(p, "image", store(image, r, s(p, "contact_no")));
    }

    private static JSONObject responderRegistration(JSONObject in, Http.Req r) {
        if (s(in, "first_name").isEmpty() || s(in, "contact_no").isEmpty() || s(in, "password").isEmpty() || s(in, "security_company").isEmpty())
            return obj("Status", 400, "Message", "Name, contact number, password and company are required.");
        if (findResponder(s(in, "security_company"), s(in, "contact_no"), "") != null)
            return obj("Status", 409, "Message", "A responder with this contact number is already registered.");
        JSONObject p = obj("responder_id", String.valueOf(nextId++), "is_available", "0", "image", "", "email", "");
        update(p, in, r);
        RESPONDERS.add(p);
        return obj("Status", 200, "Message", "Responder registered.", "responder_id", s(p, "responder_id"));
    }

    private static JSONObject responderUpdate(JSONObject in, Http.Req r) {
        JSONObject p = findResponder(s(in, "security_company"), s(in, "contact_no"), s(in, "imei"));
        if (p == null) return obj("Status", 404, "Message", "Responder not found.");
        update(p, in, r);
        return obj("Status", 200, "Message", s(p, "is_available").equals("0") ? "Responder logged out." : "Responder updated.");
    }

    private static JSONObject responderAutoLoginLogout(JSONObject in) {
        JSONObject p = findResponder(s(in, "security_company"), "", s(in, "imei"));
        if (p == null) return obj("Status", 404, "Message", "Responder not found.");
        put(p, "is_available", s(in, "is_available"));
        return obj("Status", 200, "Message", s(in, "is_available").equals("0") ? "Logged out." : "Logged in.");
    }

    // ------------------------------------------------------------------ trial and payments (plain JSON)

    private static JSONObject trialDetails(JSONObject in) {
        String imei = s(in, "imei");
        if (!USERS.containsKey(imei)) return obj("Status", "404", "Message", "User not Found");
        long now = ServerStandIn.now();
        for (JSONObject p : PAYMENTS) {
            if (s(p, "imei").equals(imei) && p.optLong("valid_until_millis") > now)
                return obj("Status", "200", "Message", "Subscription active until " + s(p, "valid_until") + ".");
        }
        long end = REGISTERED_AT.get(imei) + ServerStandIn.trialDays * ServerStandIn.DAY;
        if (now >= end) return obj("Status", "402", "Message", "Your free trial has ended.");
        long left = (end - now + ServerStandIn.DAY - 1) / ServerStandIn.DAY;
        return obj("Status", "200", "Message", "Free trial: " + left + (left == 1 ? " day" : " days") + " left.");
    }

    private static JSONObject paymentDetails(JSONObject in) {
        String imei = s(in, "imei");
        if (!USERS.containsKey(imei)) return obj("Status", "404", "Message", "User not Found");
        if (s(in, "order_id").isEmpty() || s(in, "token_iap").isEmpty())
            return obj("Status", "400", "Message", "Order id and purchase token are required.");
        for (JSONObject p : PAYMENTS) {
            if (s(p, "order_id").equals(s(in, "order_id"))) return obj("Status", "200", "Message", "Payment already recorded.");
        }
        long until = ServerStandIn.now() + SUBSCRIPTION_DAYS * ServerStandIn.DAY;
        JSONObject p = Http.copy(in);
        put(p, "valid_until_millis", until);
        put(p, "valid_until", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(until)));
        PAYMENTS.add(p);
        return obj("Status", "200", "Message", "Payment recorded.", "valid_until", s(p, "valid_until"));
    }

    // ------------------------------------------------------------------ uploads

    private static String store(Http.Part part, Http.Req r, String owner) {
        String name = (UPLOAD_LIST.size() + 1) + "-" + (part.filename == null ? "file" : part.filename).replaceAll("[^A-Za-z0-9._-]", "_");
        UPLOADS.put(name, part);
        UPLOAD_LIST.add(obj("name", name, "field", part.name, "filename", part.filename, "owner", owner, "path", r.path,
                "contentType", part.contentType == null ? "" : part.contentType, "size", part.data.length));
        return r.base() + "/uploads/" + name;
    }

    static Http.Reply upload(Http.Req r) {
        Http.Part p = UPLOADS.get(r.path.substring("/uploads/".length()));
        if (p == null) return Http.Reply.error(404, "No such upload");
        return new Http.Reply(200, p.contentType == null || p.contentType.isEmpty() ? "application/octet-stream" : p.contentType, p.data);
    }
}
