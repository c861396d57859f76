/*
 * Models one callout record that Gson reads from or writes to JSON, with each field bound to the
 * key named in its @SerializedName. Scalar fields carry the record's state flags and ids, and
 * timestamps stay as raw strings. Nested objects and lists hold the request type, incident detail,
 * customer, responders in range, ETAs, locations, location, distance and supplier ids. Accessors
 * only read or replace fields and compute, check or default nothing, so any field may be null when
 * its key is missing or null in the JSON.
 */
package net.talrolor.panic.button.aura_modal.callout_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CalloutInfo {

    /**
     * Boxed Integer, so an absent or null id stays null rather than becoming 0, and unboxing it
     * into an int throws NullPointerException when it is null.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("requestType")
    @Expose
    private String requestType;
    /**
     * Boolean rather than boolean gives three states: true, false, and null when the key is
     * missing. Using it directly in a condition unboxes it and throws on null, and the other
     * Boolean flags here behave the same way.
     */
    @SerializedName("cancelledByCustomer")
    @Expose
    private Boolean cancelledByCustomer;
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Declared as Object, so Gson chooses the type from the JSON value: a number arrives as
     * Double, text as String, true or false as Boolean, an object as a Map and an array as a List.
     * Callers must test the runtime type before casting, and the other Object fields follow the
     * same rule.
     */
    @SerializedName("verified")
    @Expose
    private Object verified;
    @SerializedName("verifiedBy")
    @Expose
    private Object verifiedBy;
    @SerializedName("verifiedAt")
    @Expose
    private Object verifiedAt;
    @SerializedName("resolvedAt")
    @Expose
    private Object resolvedAt;
    /**
     * Timestamps are kept as the raw JSON text and are never parsed here, so comparing or sorting
     * them needs an explicit parse by the caller.
     */
    @SerializedName("loggedAt")
    @Expose
    private String loggedAt;
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    @SerializedName("updatedAt")
    @Expose
    private String updatedAt;
    @SerializedName("lastUpdatedBy")
    @Expose
    private Object lastUpdatedBy;
    @SerializedName("lastUpdatedByClientId")
    @Expose
    private Object lastUpdatedByClientId;
    @SerializedName("source")
    @Expose
    private String source;
    @SerializedName("dispatchRequired")
    @Expose
    private Boolean dispatchRequired;
    @SerializedName("acknowledged")
    @Expose
    private Boolean acknowledged;
    @SerializedName("firstAcknowledgedBy")
    @Expose
    private String firstAcknowledgedBy;
    @SerializedName("firstAcknowledgedAt")
    @Expose
    private String firstAcknowledgedAt;
    @SerializedName("owned")
    @Expose
    private Boolean owned;
    @SerializedName("ownedBy")
    @Expose
    private Object ownedBy;
    @SerializedName("ownedAt")
    @Expose
    private Object ownedAt;
    /**
     * The id and the nested calloutrequesttype object are filled independently from separate keys.
     * Nothing keeps them consistent, so changing one through its setter leaves the other as it
     * was.
     */
    @SerializedName("calloutRequestTypeId")
    @Expose
    private Integer calloutRequestTypeId;
    /**
     * Same split as the request type: customerId and the nested customer are separate fields with
     * no link kept between them.
     */
    @SerializedName("customerId")
    @Expose
    private Integer customerId;
    @SerializedName("calloutrequesttype")
    @Expose
    private Calloutrequesttype calloutrequesttype;
    /**
     * List fields start as null, not empty, and stay null when the key is missing, so callers must
     * null-check before iterating.
     */
    @SerializedName("calloutResponderInRanges")
    @Expose
    private List<CalloutResponderInRange> calloutResponderInRanges = null;
    @SerializedName("calloutincidentdetail")
    @Expose
    private Calloutincidentdetail calloutincidentdetail;
    @SerializedName("customer")
    @Expose
    private Customer customer;
    /**
     * Holds one entry per element of the calloutResponseEta JSON array, in array order.
     */
    @SerializedName("calloutResponseEta")
    @Expose
    private List<CalloutResponseEtum> calloutResponseEta = null;
    /**
     * The calloutlocations list and the single location field are unrelated fields, and neither is
     * derived from the other.
     */
    @SerializedName("calloutlocations")
    @Expose
    private List<Calloutlocation> calloutlocations = null;
    @SerializedName("location")
    @Expose
    private Location location;
    @SerializedName("distance")
    @Expose
    private Distance distance;
    /**
     * Gson reads each array element as an Integer. A non-integral number such as 2.5 makes parsing
     * fail, and a JSON null element becomes a null entry.
     */
    @SerializedName("uniqueSuppliersInRange")
    @Expose
    private List<Integer> uniqueSuppliersInRange = null;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public Boolean getCancelledByCustomer() {
        return cancelledByCustomer;
    }

    public void setCancelledByCustomer(Boolean cancelledByCustomer) {
        this.cancelledByCustomer = cancelledByCustomer;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getVerified() {
        return verified;
    }

    public void setVerified(Object verified) {
        this.verified = verified;
    }

    public Object getVerifiedBy() {
        return verifiedBy;
    }

    public void setVerifiedBy(Object verifiedBy) {
        this.verifiedBy = verifiedBy;
    }

    public Object getVerifiedAt() {
        return verifiedAt;
    }

    public void setVerifiedAt(Object verifiedAt) {
        this.verifiedAt = verifiedAt;
    }

    public Object getResolvedAt() {
        return resolvedAt;
    }

    public void setResolvedAt(Object resolvedAt) {
        this.resolvedAt = resolvedAt;
    }

    public String getLoggedAt() {
        return loggedAt;
    }

    public void setLoggedAt(String loggedAt) {
        this.loggedAt = loggedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Object getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(Object lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Object getLastUpdatedByClientId() {
        return lastUpdatedByClientId;
    }

    public void setLastUpdatedByClientId(Object lastUpdatedByClientId) {
        this.lastUpdatedByClientId = lastUpdatedByClientId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Boolean getDispatchRequired() {
        return dispatchRequired;
    }

    public void setDispatchRequired(Boolean dispatchRequired) {
        this.dispatchRequired = dispatchRequired;
    }

    public Boolean getAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(Boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public String getFirstAcknowledgedBy() {
        return firstAcknowledgedBy;
    }

    public void setFirstAcknowledgedBy(String firstAcknowledgedBy) {
        this.firstAcknowledgedBy = firstAcknowledgedBy;
    }

    public String getFirstAcknowledgedAt() {
        return firstAcknowledgedAt;
    }

    public void setFirstAcknowledgedAt(String firstAcknowledgedAt) {
        this.firstAcknowledgedAt = firstAcknowledgedAt;
    }

    public Boolean getOwned() {
        return owned;
    }

    public void setOwned(Boolean owned) {
        this.owned = owned;
    }

    public Object getOwnedBy() {
        return ownedBy;
    }

    public void setOwnedBy(Object ownedBy) {
        this.ownedBy = ownedBy;
    }

    public Object getOwnedAt() {
        return ownedAt;
    }

    public void setOwnedAt(Object ownedAt) {
        this.ownedAt = ownedAt;
    }

    public Integer getCalloutRequestTypeId() {
        return calloutRequestTypeId;
    }

    public void setCalloutRequestTypeId(Integer calloutRequestTypeId) {
        this.calloutRequestTypeId = calloutRequestTypeId;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public Calloutrequesttype getCalloutrequesttype() {
        return calloutrequesttype;
    }

    public void setCalloutrequesttype(Calloutrequesttype calloutrequesttype) {
        this.calloutrequesttype = calloutrequesttype;
    }

    /**
     * Hands back the stored list itself, so a caller that adds or removes entries changes this
     * object's state.
     */
    public List<CalloutResponderInRange> getCalloutResponderInRanges() {
        return calloutResponderInRanges;
    }

    /**
     * Keeps the reference passed in without copying it, so later changes to that list by the
     * caller show here too.
     */
    public void setCalloutResponderInRanges(List<CalloutResponderInRange> calloutResponderInRanges) {
        this.calloutResponderInRanges = calloutResponderInRanges;
    }

    public Calloutincidentdetail getCalloutincidentdetail() {
        return calloutincidentdetail;
    }

    public void setCalloutincidentdetail(Calloutincidentdetail calloutincidentdetail) {
        this.calloutincidentdetail = calloutincidentdetail;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public List<CalloutResponseEtum> getCalloutResponseEta() {
        return calloutResponseEta;
    }

    public void setCalloutResponseEta(List<CalloutResponseEtum> calloutResponseEta) {
        this.calloutResponseEta = calloutResponseEta;
    }

    public List<Calloutlocation> getCalloutlocations() {
        return calloutlocations;
    }

    public void setCalloutlocations(List<Calloutlocation> calloutlocations) {
        this.calloutlocations = calloutlocations;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Distance getDistance() {
        return distance;
    }

    public void setDistance(Distance distance) {
        this.distance = distance;
    }

    public List<Integer> getUniqueSuppliersInRange() {
        return uniqueSuppliersInRange;
    }

    public void setUniqueSuppliersInRange(List<Integer> uniqueSuppliersInRange) {
        this.uniqueSuppliersInRange = uniqueSuppliersInRange;
    }

}
