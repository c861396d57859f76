/*
 * Builds GET requests to the nearby-search and details endpoints under Constants.GOOGLE_HOST. It
 * adds the API key read from resources at construction to every request. The JSON reply is parsed
 * into PlacesList or PlaceDetails through the Gson-backed parser that each new request factory
 * installs. The reference passed to getPlaceDetails is a place's reference value, so a details
 * lookup normally follows a search. Both calls block until the reply arrives and let transport or
 * parse failures escape as exceptions.
 */
package net.talrolor.panic.button.place;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.utility.Constants;

/**
 * Client of the places web service: nearby search and place details.
 */
public class GooglePlaces {

    /**
     * One transport is shared by all instances; a new request factory is built on it for every
     * call.
     */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    private static final String PLACES_SEARCH_URL = Constants.GOOGLE_HOST + "/maps/api/place/nearbysearch/json";
    private static final String PLACE_DETAILS_URL = Constants.GOOGLE_HOST + "/maps/api/place/details/json";

    private final String apiKey;

    public GooglePlaces(Context context) {
        // The key is read once here and added as the key query parameter to both kinds of request.
        apiKey = context.getString(R.string.mapApiKey);
    }

    /**
     * Places of the given types within radius metres of the point.
     */
    public PlacesList search(double latitude, double longitude, double radius, String types) throws Exception {
        GenericUrl url = new GenericUrl(PLACES_SEARCH_URL);
        // Latitude and longitude travel as one comma-joined parameter, e.g. latitude -33.92 and
        // longitude 18.42 give location=-33.92,18.42; radius is in metres.
        url.put("location", latitude + "," + longitude);
        url.put("radius", radius);
        url.put("types", types);
        url.put("key", apiKey);
        HttpRequest request = createRequestFactory().buildGetRequest(url);
        // execute() throws on a non-success HTTP status, so a PlacesList is only returned for a
        // successful reply; parseAs depends on the parser set in createRequestFactory.
        return request.execute().parseAs(PlacesList.class);
    }

    /**
     * Details, among them the phone number, of the place with this reference.
     */
    public PlaceDetails getPlaceDetails(String reference) throws Exception {
        GenericUrl url = new GenericUrl(PLACE_DETAILS_URL);
        url.put("reference", reference);
        url.put("key", apiKey);
        HttpRequest request = createRequestFactory().buildGetRequest(url);
        return request.execute().parseAs(PlaceDetails.class);
    }

    private static HttpRequestFactory createRequestFactory() {
        return HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                // parseAs in both public methods needs this JSON parser on the request to turn the
                // body into the target class.
                request.setParser(new JsonObjectParser(new GsonFactory()));
            }
        });
    }
}
