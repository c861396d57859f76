package net.talrolor.panic.button.interfaces;

/**
 * Network request constants.
 */
public interface NetWorkRequestConfig {
    public final static int START_SHARE_ACTIVITY = 1020;
    public final static int DEFAULT_MAX_RETRIES =5;
    /**
     * Default socket time out in milliseconds.
     */
    public final static int MY_SOCKET_TIMEOUT_MS=30000;
    /**
     * Constants to identify the type of spinner.
     */
    public final static int SPINNER_TYPE_REFRESH = 1010;
    /**
     * This has the same value, 1020, as START_SHARE_ACTIVITY, so values from the two groups cannot
     * be told apart.
     */
    public final static int SPINNER_TYPE_PROGRESS =1020;
}
