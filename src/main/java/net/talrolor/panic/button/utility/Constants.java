/*
 * Each host is read once, when the class loads, from a system property, with a fixed fallback used
 * when the property is unset. Every endpoint URL is then built by plain concatenation from those
 * hosts. Because these are static finals initialised in declaration order, a property set after
 * the class has loaded changes nothing. APP_SECURITY_ID is the one field that is not final, a
 * value shared and changed app-wide.
 */
package net.talrolor.panic.button.utility;

/**
 * Server addresses and app-wide values.
 * <p>
 * The hosts are settings, read here only: the system properties
 * "net.talrolor.panic.button.server", ".aura", ".google" and ".vehicle".
 * The tests and the start command point them at the server stand-in in stubs/server.
 */
public class Constants {

    public static final String SERVER_HOST = setting("server", "https://panic-server.example");
    public static final String AURA_HOST = setting("aura", "https://panic-api.example");
    public static final String GOOGLE_HOST = setting("google", "https://maps.googleapis.com");
    public static final String VEHICLE_HOST = setting("vehicle", "https://api.nptracker.co.za");

    /**
     * Must stay below SERVER_HOST: static fields initialise in order, and a forward reference here
     * would not compile.
     */
    private static final String API = SERVER_HOST + "/api/";

    public static String APP_SECURITY_ID = "";
    public static final int SHAKE_SENSTIVITY = 13;

    public static final String REGISTRATION_URL = API + "registration";
    public static final String GET_USER_DETAILS_URL = API + "user_details";
    public static final String RESPONDER_GET_COMPANIES_URL = API + "companies";
    public static final String PPP_URL = API + "ppp";
    public static final String PANIC_ACTIVATE_URL = API + "panic_activate";
    public static final String PANIC_DEACTIVATE_URL = API + "panic_deactivate";
    public static final String RESPONDER_DISTANCE_URL = API + "responder_distance";
    public static final String RESPONDER_NOTIFY_URL = API + "responder_notify";
    public static final String ADD_CRIMES_URL = API + "add_crime";
    public static final String RESPONDER_LOGIN_URL = API + "responder_login";
    public static final String RESPONDER_FORGOT_PASSWORD_URL = API + "responder_forgot_password";
    public static final String RESPONDER_REGISTRATION_URL = API + "responder_registration";
    public static final String RESPONDER_UPDATE_URL = API + "responder_update";
    public static final String RESPONDER_AUTO_LOGIN_LOGOUT_URL = API + "responder_auto_login_logout";
    public static final String GET_TRIAL_DETAILS = API + "trial_details";
    public static final String SEND_PAYMENT_DETAILS = API + "payment_details";
    /**
     * These two sit at the host root, without the /api/ part.
     */
    public static final String PRIVACY_POLICY_URL = SERVER_HOST + "/privacy_policy";
    public static final String TERMS_OF_USE_URL = SERVER_HOST + "/terms_of_use";

    private static String setting(String name, String fallback) {
        // Read through System.getProperty, so the property has to be set before Constants is first
        // used.
        return System.getProperty("net.talrolor.panic.button." + name, fallback);
    }
}
