/*
 * Serializable holder for a list of Place results and a status string, mapped by @Key annotations.
 */
package net.talrolor.panic.button.place;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class PlacesList implements Serializable {

    @Key
    public List<Place> results;

    @Key
    public String status;

}
