package net.talrolor.panic.button.aura_modal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the location part of a callout request. The coordinates are sent as strings,
 * like the callout location updates of AuraMapActivity.
 */
public class CalloutLocation {

    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;

    public CalloutLocation(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
