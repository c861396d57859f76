/*
 * Holds the three parts of a callout request (customer, location and request type) as an object
 * Gson can map, with each JSON key fixed by its @SerializedName so the JSON shape stays the same
 * if a Java field is renamed.
 */
package net.talrolor.panic.button.aura_modal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Callout {

    @SerializedName("customer")
    @Expose
    private Customer customer;
    @SerializedName("calloutLocation")
    @Expose
    private CalloutLocation calloutLocation;
    @SerializedName("requestType")
    @Expose
    private String requestType;

    /**
     * Stores each argument as given, with no null checks or copying, so later changes to the
     * passed objects show through this callout.
     */
    public Callout(Customer customer, CalloutLocation calloutLocation, String requestType) {
        this.customer = customer;
        this.calloutLocation = calloutLocation;
        this.requestType = requestType;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public CalloutLocation getCalloutLocation() {
        return calloutLocation;
    }

    public void setCalloutLocation(CalloutLocation calloutLocation) {
        this.calloutLocation = calloutLocation;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    // A method, not a constructor; it does nothing.
    public void Callout() {
    }

}
