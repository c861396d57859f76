/*
 * Each @Key field is filled from the JSON member of exactly that name, so renaming a field breaks
 * parsing.
 */
package net.talrolor.panic.button.place;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Place implements Serializable {

    @Key
    public String name;

    @Key
    public String reference;

    @Key
    public String formatted_address;

    @Key
    public String formatted_phone_number;

}
