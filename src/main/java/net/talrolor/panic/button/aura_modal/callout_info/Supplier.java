package net.talrolor.panic.button.aura_modal.callout_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the supplier nested in the incident detail. Its contact number is dialled as
 * "tel:".
 */
public class Supplier {

    @SerializedName("contactNumber")
    @Expose
    private String contactNumber;

    public String getContactNumber() {
        return contactNumber;
    }

}
