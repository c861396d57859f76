package net.talrolor.panic.button.aura_modal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the customer part of a callout request: the registered user as Registration
 * stored them (fname, lname, email, mobile, aura_gender).
 */
public class Customer {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("surname")
    @Expose
    private String surname;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("contactNumber")
    @Expose
    private String contactNumber;
    @SerializedName("gender")
    @Expose
    private String gender;

    public Customer(String name, String surname, String email, String contactNumber, String gender) {
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.contactNumber = contactNumber;
        this.gender = gender;
    }

}
