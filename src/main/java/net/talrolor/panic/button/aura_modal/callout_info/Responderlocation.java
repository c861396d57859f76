package net.talrolor.panic.button.aura_modal.callout_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one entry of a responder's responderlocations list. The coordinates are kept as
 * strings and parsed with Double.parseDouble by the map screen.
 */
public class Responderlocation {

    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

}
