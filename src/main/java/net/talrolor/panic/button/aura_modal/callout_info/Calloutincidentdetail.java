/*
 * Holds the incident-level detail of one callout as Gson binds it from JSON, with each field tied
 * to the key in its @SerializedName. It records dispatch flags and responder timestamps, outcome
 * flags, and the ids of the linked callout, responder, supplier, emergency type and incident
 * category. Nested supplier and responder objects sit alongside those ids. Getters and setters
 * only read or replace fields, so any value may be null when its key is absent or null.
 */
package net.talrolor.panic.button.aura_modal.callout_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Calloutincidentdetail {

    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * Typed Object, so its runtime class follows the JSON value: a Map for an object, Double for a
     * number, String for text, or null. Check the type before casting.
     */
    @SerializedName("incidentDetails")
    @Expose
    private Object incidentDetails;
    /**
     * A plain string kept apart from the nested supplier object, and nothing here ties the two
     * together.
     */
    @SerializedName("responderCompany")
    @Expose
    private String responderCompany;
    /**
     * The dispatched flag and the dispatched-at timestamp are set independently, so a true flag
     * with a null timestamp, or the reverse, is possible.
     */
    @SerializedName("responderDispatched")
    @Expose
    private Boolean responderDispatched;
    /**
     * Id linking back to a callout, and nothing here checks it against any callout object.
     */
    @SerializedName("calloutId")
    @Expose
    private Integer calloutId;
    @SerializedName("responderDispatchedAt")
    @Expose
    private String responderDispatchedAt;
    /**
     * Dispatch, arrival and completion times are raw strings with no order enforced between them,
     * so a caller that needs an order must parse and compare them itself.
     */
    @SerializedName("responderArrivedAt")
    @Expose
    private String responderArrivedAt;
    @SerializedName("responderCompletedAt")
    @Expose
    private String responderCompletedAt;
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    /**
     * Declared as Object rather than a boxed type, so it holds whatever JSON value type arrives,
     * or null.
     */
    @SerializedName("situationNeutral")
    @Expose
    private Object situationNeutral;
    /**
     * These boxed Boolean outcome flags have three states, with null for a missing key. Unboxing a
     * null one in a condition throws NullPointerException.
     */
    @SerializedName("anyInjuries")
    @Expose
    private Boolean anyInjuries;
    @SerializedName("customerHappy")
    @Expose
    private Boolean customerHappy;
    @SerializedName("followUpRequired")
    @Expose
    private Boolean followUpRequired;
    @SerializedName("updatedAt")
    @Expose
    private String updatedAt;
    @SerializedName("lastUpdatedBy")
    @Expose
    private Object lastUpdatedBy;
    /**
     * The responderId and the nested responder are filled from separate keys and can disagree.
     * Each setter changes one without touching the other.
     */
    @SerializedName("responderId")
    @Expose
    private Integer responderId;
    /**
     * The same independence holds between supplierId and the nested supplier object.
     */
    @SerializedName("supplierId")
    @Expose
    private Integer supplierId;
    @SerializedName("typeOfEmergencyId")
    @Expose
    private Integer typeOfEmergencyId;
    @SerializedName("incidentCategoryId")
    @Expose
    private Integer incidentCategoryId;
    @SerializedName("supplier")
    @Expose
    private Supplier supplier;
    @SerializedName("responder")
    @Expose
    private Responder responder;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Object getIncidentDetails() {
        return incidentDetails;
    }

    public void setIncidentDetails(Object incidentDetails) {
        this.incidentDetails = incidentDetails;
    }

    public String getResponderCompany() {
        return responderCompany;
    }

    public void setResponderCompany(String responderCompany) {
        this.responderCompany = responderCompany;
    }

    public Boolean getResponderDispatched() {
        return responderDispatched;
    }

    public void setResponderDispatched(Boolean responderDispatched) {
        this.responderDispatched = responderDispatched;
    }

    public Integer getCalloutId() {
        return calloutId;
    }

    public void setCalloutId(Integer calloutId) {
        this.calloutId = calloutId;
    }

    public String getResponderDispatchedAt() {
        return responderDispatchedAt;
    }

    public void setResponderDispatchedAt(String responderDispatchedAt) {
        this.responderDispatchedAt = responderDispatchedAt;
    }

    public String getResponderArrivedAt() {
        return responderArrivedAt;
    }

    public void setResponderArrivedAt(String responderArrivedAt) {
        this.responderArrivedAt = responderArrivedAt;
    }

    public String getResponderCompletedAt() {
        return responderCompletedAt;
    }

    public void setResponderCompletedAt(String responderCompletedAt) {
        this.responderCompletedAt = responderCompletedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public Object getSituationNeutral() {
        return situationNeutral;
    }

    public void setSituationNeutral(Object situationNeutral) {
        this.situationNeutral = situationNeutral;
    }

    public Boolean getAnyInjuries() {
        return anyInjuries;
    }

    public void setAnyInjuries(Boolean anyInjuries) {
        this.anyInjuries = anyInjuries;
    }

    public Boolean getCustomerHappy() {
        return customerHappy;
    }

    public void setCustomerHappy(Boolean customerHappy) {
        this.customerHappy = customerHappy;
    }

    public Boolean getFollowUpRequired() {
        return followUpRequired;
    }

    public void setFollowUpRequired(Boolean followUpRequired) {
        this.followUpRequired = followUpRequired;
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

    public Integer getResponderId() {
        return responderId;
    }

    public void setResponderId(Integer responderId) {
        this.responderId = responderId;
    }

    public Integer getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Integer supplierId) {
        this.supplierId = supplierId;
    }

    public Integer getTypeOfEmergencyId() {
        return typeOfEmergencyId;
    }

    public void setTypeOfEmergencyId(Integer typeOfEmergencyId) {
        this.typeOfEmergencyId = typeOfEmergencyId;
    }

    public Integer getIncidentCategoryId() {
        return incidentCategoryId;
    }

    public void setIncidentCategoryId(Integer incidentCategoryId) {
        this.incidentCategoryId = incidentCategoryId;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    /**
     * Stores the given reference, so the caller and this object share one supplier instance.
     */
    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }

    public Responder getResponder() {
        return responder;
    }

    public void setResponder(Responder responder) {
        this.responder = responder;
    }

}
