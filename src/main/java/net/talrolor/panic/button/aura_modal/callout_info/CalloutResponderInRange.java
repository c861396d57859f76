package net.talrolor.panic.button.aura_modal.callout_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one element of the calloutResponderInRanges list. Only the travel time text is
 * read.
 */
public class CalloutResponderInRange {

    @SerializedName("durationText")
    @Expose
    private String durationText;

    public String getDurationText() {
        return durationText;
    }

}
