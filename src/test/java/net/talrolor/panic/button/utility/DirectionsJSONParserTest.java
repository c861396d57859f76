/*
 * Checks that DirectionsJSONParser turns a Directions reply into one list of points for each
 * route, taking the encoded polyline of every step in the route's legs. The reply holds one route
 * with one leg and two steps.
 */
package net.talrolor.panic.button.utility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.List;

import standin.host.HostRunner;

import static org.junit.Assert.assertEquals;

@RunWith(HostRunner.class)
public class DirectionsJSONParserTest {

    /** Google's documented example line, split over two steps: each step decodes on its own. */
    @Test
    public void decodesTheStepPolylinesOfEachRoute() throws Exception {
        // Each step's "points" string is decoded separately, so one route's points come from
        // several strings.
        JSONObject reply = new JSONObject("{\"routes\":[{\"legs\":[{\"steps\":["
                + "{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}},"
                + "{\"polyline\":{\"points\":\"_t~fGfzxbW\"}}]}]}]}");

        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(reply);

        assertEquals(1, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        // Both steps give three points in all, in one list for the route. Each point is a map
        // whose "lat" and "lng" values are strings, so they are parsed back to double and compared
        // within 1e-9.
        assertEquals(3, path.size());
        assertEquals(38.5, Double.parseDouble(path.get(0).get("lat")), 1e-9);
        assertEquals(-120.2, Double.parseDouble(path.get(0).get("lng")), 1e-9);
        assertEquals(40.7, Double.parseDouble(path.get(1).get("lat")), 1e-9);
        assertEquals(-120.95, Double.parseDouble(path.get(1).get("lng")), 1e-9);
        assertEquals(43.252, Double.parseDouble(path.get(2).get("lat")), 1e-9);
        assertEquals(-126.453, Double.parseDouble(path.get(2).get("lng")), 1e-9);
    }
}
