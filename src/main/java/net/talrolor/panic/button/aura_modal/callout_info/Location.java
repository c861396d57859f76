package net.talrolor.panic.button.aura_modal.callout_info;

/**
 * Gson model for the location object of a callout. No field of it is read, so it keeps none; Gson skips the
 * keys of the JSON object.
 */
public class Location {
}
