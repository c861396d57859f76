/*
 * Gson binds the responder's person, vehicle and location list into this object. It has only
 * getters, and each returns the parsed value as is, so a key missing from the JSON gives null.
 */
package net.talrolor.panic.button.aura_modal.callout_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the responder nested in the incident detail: the person, the vehicle and the
 * reported locations. The list stays null when the key is missing.
 */
public class Responder {

    /**
     * Gson matches fields by the SerializedName text, so a Java field can be renamed but the
     * annotation text must match the server's key. Expose only matters when Gson is built to skip
     * fields without it.
     */
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("surname")
    @Expose
    private String surname;
    @SerializedName("callsign")
    @Expose
    private String callsign;
    @SerializedName("vehicleMake")
    @Expose
    private String vehicleMake;
    @SerializedName("vehicleModel")
    @Expose
    private String vehicleModel;
    @SerializedName("vehicleColour")
    @Expose
    private String vehicleColour;
    @SerializedName("vehicleLicensePlate")
    @Expose
    private String vehicleLicensePlate;
    /**
     * The getter hands back this list itself, so callers must check for null before iterating.
     */
    @SerializedName("responderlocations")
    @Expose
    private List<Responderlocation> responderlocations = null;

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getCallsign() {
        return callsign;
    }

    public String getVehicleMake() {
        return vehicleMake;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public String getVehicleColour() {
        return vehicleColour;
    }

    public String getVehicleLicensePlate() {
        return vehicleLicensePlate;
    }

    public List<Responderlocation> getResponderlocations() {
        return responderlocations;
    }

}
