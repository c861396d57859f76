/*
 * Wraps a details reply: the service's status text and the place under result.
 */
package net.talrolor.panic.button.place;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class PlaceDetails implements Serializable {

    @Key
    public String status;

    @Key
    public Place result;

}
