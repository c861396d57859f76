/*
 * SERVER STAND-IN (stubs/server, not part of the app): stands in for the app's own server, the Aura API,
 * Google's web services and the vehicle lookup, which can't be had here. See ServerStandIn.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import static standin.server.Http.obj;
import static standin.server.Http.put;
import static standin.server.Http.s;

/**
 * Part of the server stand-in (see {@link ServerStandIn}): stands in for the Aura API
 * (Constants.AURA_HOST + "/panic-api/..."), which can't be had here. JSON in, JSON out:
 * <ul>
 * <li>POST /panic-api/oauth/token {clientId, clientSecret} -> {accessToken, expiresIn, tokenType}</li>
 * <li>POST /panic-api/oauth/user {email, password} (Bearer) -> the Aura user</li>
 * <li>POST /panic-api/callouts (Bearer) with the aura_modal.Callout request {customer, calloutLocation, requestType} -> the callout info</li>
 * <li>GET /panic-api/callouts/{id} (Bearer) -> the callout info (the fields CalloutInfo and its models read);
 * the nearest seed responder drives toward the callout, one leg per GET, and arrives</li>
 * <li>POST /panic-api/callouts/{id}/location {latitude, longitude, accuracy} (Bearer) -> the new callout location</li>
 * <li>POST /panic-api/callouts/{id}/dismiss (Bearer) -> the dismissed callout</li>
 * </ul>
 * Requests without a valid "Authorization: Bearer <accessToken>" get 401 {"Message": ...}.
 */
final class Aura {

    private static final long TOKEN_SECONDS = 3600;
    /** The responder starts at most this far from the callout, covers half of the rest per GET (at least MIN_STEP_KM) and arrives within MIN_STEP_KM. */
    private static final double START_KM = 5, MIN_STEP_KM = 0.5, SPEED_KMH = 40;
    private static final JSONObject SEED = Http.parse(ServerStandIn.resource("aura.json"));

    private static final Map<String, Long> TOKENS = new LinkedHashMap<>();
    static final List<JSONObject> USERS = new ArrayList<>();
    private static final Map<Integer, Callout> CALLOUTS = new LinkedHashMap<>();
    private static int nextId = 1;

    private Aura() {
    }

    /** What the stand-in keeps of one callout. */
    private static final class Callout {
        int id;
        JSONObject request, responder, supplier;
        String requestType, createdAt, updatedAt, arrivedAt, dispatchedAt;
        double lat, lng, respLat, respLng;
        int gets;
        boolean dismissed;
        JSONArray locations = new JSONArray();
    }

    static List<JSONObject> snapshots() {
        List<JSONObject> l = new ArrayList<>();
        for (Callout c : CALLOUTS.values()) l.add(info(c));
        return l;
    }

    private static String stamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ServerStandIn.now()));
    }

    static Http.Reply handle(Http.Req r) throws Exception {
        String p = r.path.substring("/panic-api".length());
        JSONObject body = r.body.length == 0 ? new JSONObject() : Http.parse(r.bodyText());
        if (body == null) return Http.Reply.error(400, "The body is not JSON.");
        if (p.equals("/oauth/token") && r.method.equals("POST")) return token(body);
        if (!authorised(r)) return Http.Reply.error(401, "Missing or invalid bearer token.");
        if (p.equals("/oauth/user") && r.method.equals("POST")) return user(body);
        if (p.equals("/callouts") && r.method.equals("POST")) return create(body);
        String[] seg = p.split("/");
        if (seg.length >= 3 && seg[1].equals("callouts")) {
            Callout c;
            try {
                c = CALLOUTS.get(Integer.parseInt(seg[2]));
            } catch (NumberFormatException e) {
                c = null;
            }
            if (c == null) return Http.Reply.error(404, "No callout " + seg[2] + ".");
            if (seg.length == 3 && r.method.equals("GET")) return Http.Reply.json(200, poll(c));
            if (seg.length == 4 && seg[3].equals("location") && r.method.equals("POST")) return location(c, body);
            if (seg.length == 4 && seg[3].equals("dismiss") && r.method.equals("POST")) {
                c.dismissed = true;
                c.updatedAt = stamp();
                return Http.Reply.json(200, info(c));
            }
        }
        return Http.Reply.error(404, "Unknown Aura call " + r.method + " " + r.path);
    }

    private static Http.Reply token(JSONObject body) {
        if (s(body, "clientId").isEmpty() || s(body, "clientSecret").isEmpty())
            return Http.Reply.error(401, "clientId and clientSecret are required.");
        String t = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(t, ServerStandIn.now() + TOKEN_SECONDS * 1000);
        return Http.Reply.json(200, obj("accessToken", t, "expiresIn", TOKEN_SECONDS, "tokenType", "Bearer"));
    }

    private static boolean authorised(Http.Req r) {
        String h = r.header("Authorization").trim();
        if (!h.regionMatches(true, 0, "Bearer ", 0, 7)) return false;
        Long until = TOKENS.get(h.substring(7).trim());
        return until != null && until > ServerStandIn.now();
    }

    private static Http.Reply user(JSONObject body) {
        String email = s(body, "email");
        if (email.isEmpty() || s(body, "password").isEmpty()) return Http.Reply.error(400, "email and password are required.");
        for (JSONObject u : USERS) {
            if (s(u, "email").equalsIgnoreCase(email)) return Http.Reply.json(200, obj("id", u.optInt("id"), "email", s(u, "email"), "created", false));
        }
        JSONObject u = obj("id", nextId++, "email", email, "password", s(body, "password"), "createdAt", stamp());
        USERS.add(u);
        return Http.Reply.json(200, obj("id", u.optInt("id"), "email", email, "created", true));
    }

    private static double coord(JSONObject o, String... keys) {
        for (String k : keys) {
            double v = Http.num(s(o, k));
            if (!Double.isNaN(v)) return v;
        }
        return Double.NaN;
    }

    private static Http.Reply create(JSONObject body) {
        JSONObject loc = body.optJSONObject("calloutLocation");
        double lat = coord(loc, "latitude", "lat"), lng = coord(loc, "longitude", "lng", "lon");
        if (loc == null || Double.isNaN(lat) || Double.isNaN(lng))
            return Http.Reply.error(400, "calloutLocation with latitude and longitude is required.");
        Callout c = new Callout();
        c.id = nextId++;
        c.request = body;
        c.requestType = s(body, "requestType").isEmpty() ? "panic" : s(body, "requestType");
        c.lat = lat;
        c.lng = lng;
        c.createdAt = c.updatedAt = c.dispatchedAt = stamp();
        c.locations.put(obj("id", nextId++, "latitude", String.valueOf(lat), "longitude", String.valueOf(lng),
                "accuracy", s(loc, "accuracy"), "createdAt", c.createdAt));
        // Dispatch the nearest seed responder; it starts at its base, or START_KM away toward it.
        JSONArray rs = SEED.optJSONArray("responders");
        double best = Double.MAX_VALUE;
        for (int i = 0; i < rs.length(); i++) {
            JSONObject q = rs.optJSONObject(i);
            double d = Http.distanceKm(lat, lng, q.optDouble("lat"), q.optDouble("lng"));
            if (d < best) {
                best = d;
                c.responder = q;
            }
        }
        double f = best > START_KM ? START_KM / best : 1;
        c.respLat = lat + (c.responder.optDouble("lat") - lat) * f;
        c.respLng = lng + (c.responder.optDouble("lng") - lng) * f;
        JSONArray ss = SEED.optJSONArray("suppliers");
        for (int i = 0; i < ss.length(); i++) {
            if (ss.optJSONObject(i).optInt("id") == c.responder.optInt("supplierId")) c.supplier = ss.optJSONObject(i);
        }
        CALLOUTS.put(c.id, c);
        return Http.Reply.json(200, info(c));
    }

    /** A GET: after the first one, the responder covers half of the remaining way (at least MIN_STEP_KM). */
    private static JSONObject poll(Callout c) {
        if (c.gets++ > 0 && c.arrivedAt == null && !c.dismissed) {
            double d = Http.distanceKm(c.respLat, c.respLng, c.lat, c.lng);
            double step = Math.max(d / 2, MIN_STEP_KM);
            if (d <= MIN_STEP_KM) {
                c.respLat = c.lat;
                c.respLng = c.lng;
                c.arrivedAt = stamp();
            } else {
                c.respLat += (c.lat - c.respLat) * step / d;
                c.respLng += (c.lng - c.respLng) * step / d;
            }
            c.updatedAt = stamp();
        }
        return info(c);
    }

    private static Http.Reply location(Callout c, JSONObject body) {
        double lat = coord(body, "latitude", "lat"), lng = coord(body, "longitude", "lng");
        if (Double.isNaN(lat) || Double.isNaN(lng)) return Http.Reply.error(400, "latitude and longitude are required.");
        c.lat = lat;
        c.lng = lng;
        c.updatedAt = stamp();
        JSONObject l = obj("id", nextId++, "calloutId", c.id, "latitude", String.valueOf(lat), "longitude", String.valueOf(lng),
                "accuracy", s(body, "accuracy"), "createdAt", c.updatedAt);
        c.locations.put(l);
        return Http.Reply.json(200, l);
    }

    /** The callout info, in the shape CalloutInfo (Gson) and AuraMapActivity read. */
    private static JSONObject info(Callout c) {
        double d = Http.distanceKm(c.respLat, c.respLng, c.lat, c.lng);
        long mins = c.arrivedAt != null ? 0 : Math.max(1, Math.round(Math.ceil(d / SPEED_KMH * 60)));
        String status = c.dismissed ? "dismissed" : c.arrivedAt != null ? "arrived" : "dispatched";
        JSONObject r = c.responder, sup = c.supplier;
        JSONObject responder = obj("id", r.optInt("id"), "name", s(r, "name"), "surname", s(r, "surname"),
                "callsign", s(r, "callsign"), "vehicleMake", s(r, "vehicleMake"), "vehicleModel", s(r, "vehicleModel"),
                "vehicleColour", s(r, "vehicleColour"), "vehicleLicensePlate", s(r, "vehicleLicensePlate"),
                "responderlocations", new JSONArray().put(obj("latitude", String.valueOf(c.respLat),
                        "longitude", String.valueOf(c.respLng), "createdAt", c.updatedAt)));
        JSONObject detail = obj("id", c.id, "calloutId", c.id, "responderCompany", s(sup, "name"),
                "responderDispatched", true, "responderDispatchedAt", c.dispatchedAt,
                "responderArrivedAt", c.arrivedAt == null ? JSONObject.NULL : c.arrivedAt,
                "createdAt", c.createdAt, "updatedAt", c.updatedAt, "responderId", r.optInt("id"), "supplierId", sup.optInt("id"),
                "supplier", obj("id", sup.optInt("id"), "name", s(sup, "name"), "contactNumber", s(sup, "contactNumber")),
                "responder", responder);
        JSONObject inRange = obj("supplierId", sup.optInt("id"), "durationText", mins == 0 ? "Arrived" : mins + (mins == 1 ? " min" : " mins"),
                "durationValue", mins * 60, "distanceText", Http.km(d), "distanceValue", Math.round(d * 1000));
        JSONObject customer = c.request.optJSONObject("customer");
        return obj("id", c.id, "requestType", c.requestType, "cancelledByCustomer", c.dismissed, "status", status,
                "loggedAt", c.createdAt, "createdAt", c.createdAt, "updatedAt", c.updatedAt, "source", "api",
                "dispatchRequired", true, "acknowledged", true, "owned", true,
                "customer", customer == null ? new JSONObject() : Http.copy(customer),
                "calloutrequesttype", obj("name", c.requestType),
                "calloutResponderInRanges", new JSONArray().put(inRange),
                "calloutincidentdetail", detail,
                "calloutResponseEta", new JSONArray().put(obj("durationText", inRange.opt("durationText"), "distanceText", Http.km(d))),
                "calloutlocations", Http.copy(obj("l", c.locations)).optJSONArray("l"),
                "location", obj("latitude", String.valueOf(c.lat), "longitude", String.valueOf(c.lng)),
                "distance", obj("text", Http.km(d), "value", Math.round(d * 1000)),
                "uniqueSuppliersInRange", new JSONArray().put(sup.optInt("id")));
    }
}
