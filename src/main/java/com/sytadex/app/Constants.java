/*
 * Shared string keys, notification IDs, request codes and a timeout used across the app. Giving
 * each ID and request code its own value lets a callback or notification update tell which one it
 * belongs to.
 */
package com.sytadex.app;

public final class Constants {
    private Constants() {}

    /**
     * These are notification channel IDs; the channels are created under these names at startup.
     */
    public static final String CHANNEL_CALLS = "sytadex_calls";
    public static final String CHANNEL_SYSTEM = "sytadex_system";

    /**
     * The notification IDs are all different, so showing one notification does not replace
     * another.
     */
    public static final int NOTIF_ID_INCOMING_CALL = 1001;
    public static final int NOTIF_ID_SYSTEM = 1002;
    public static final int NOTIF_ID_FOREGROUND = 1003;

    // Intent action strings
    public static final String ACTION_CALL_ANSWERED = "com.sytadex.app.CALL_ANSWERED";
    public static final String ACTION_CALL_DECLINED = "com.sytadex.app.CALL_DECLINED";
    public static final String ACTION_CALL_ENDED = "com.sytadex.app.CALL_ENDED";
    public static final String ACTION_FCM_TOKEN = "com.sytadex.app.FCM_TOKEN";

    /**
     * These are keys for call details carried in Intent extras.
     */
    public static final String EXTRA_CALL_UUID = "call_uuid";
    public static final String EXTRA_CALL_TYPE = "call_type";
    public static final String EXTRA_CALLER_NAME = "caller_name";
    public static final String EXTRA_CALLER_NUMBER = "caller_number";
    public static final String EXTRA_CALL_ID = "call_id";

    // JS bridge name
    public static final String JS_BRIDGE_NAME = "AndroidBridge";

    // Permission request codes
    public static final int REQ_PERM_CONTACTS = 2001;
    /**
     * Each permission request uses its own code, so the result callback can tell which permission
     * was answered.
     */
    public static final int REQ_PERM_NOTIFICATIONS = 2002;
    public static final int REQ_PERM_MIC = 2003;
    public static final int REQ_PERM_CAMERA = 2004;

    // HTTP
    public static final long HTTP_TIMEOUT_SECONDS = 30;
}
