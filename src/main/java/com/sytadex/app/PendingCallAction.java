package com.sytadex.app;

/**
 * Stores the last user action on an incoming call (answer/reject) as a backup
 * so that if the WebView isn't ready when the dispatch fires, the call action
 * is NOT lost. MainActivity reads this on start, resume and page load and
 * re-dispatches the matching JS CustomEvent.
 */
public class PendingCallAction {

    /**
     * ACTION_SHOW is stored like the others, but MainActivity never dispatches it.
     */
    public static final String ACTION_ANSWER   = "answer";
    public static final String ACTION_REJECT   = "reject";
    public static final String ACTION_SHOW     = "show";   // new incoming call to display

    private static String pendingAction   = null;
    private static String pendingCallUuid = null;
    private static long   pendingTimestamp = 0;

    /**
     * Actions older than 30 s are dropped so a stale answer cannot act on a later call.
     */
    private static final long EXPIRY_MS = 30_000;

    /** Save an action to be consumed later by MainActivity. */
    public static synchronized void set(String action, String callUuid) {
        // Holds only one action, so a new set overwrites any earlier one that was not yet
        // consumed.
        pendingAction   = action;
        pendingCallUuid = callUuid;
        pendingTimestamp = System.currentTimeMillis();
    }

    /** Returns null if nothing is pending or the action has expired. */
    public static synchronized String getAction() {
        if (pendingAction == null) return null;
        // An expired entry is cleared on read, so the getters never return a value from a stale
        // action.
        if (System.currentTimeMillis() - pendingTimestamp > EXPIRY_MS) {
            clear(); return null;
        }
        return pendingAction;
    }

    /** Returns null if nothing is pending or the action has expired. */
    public static synchronized String getCallUuid() {
        if (pendingCallUuid == null) return null;
        if (System.currentTimeMillis() - pendingTimestamp > EXPIRY_MS) {
            clear(); return null;
        }
        return pendingCallUuid;
    }

    public static synchronized void clear() {
        pendingAction   = null;
        pendingCallUuid = null;
        pendingTimestamp = 0;
    }

    /** Atomically read and clear. */
    public static synchronized String[] consume() {
        // The two reads share one lock, so action and uuid always come from the same set call.
        String action = getAction();
        String uuid   = getCallUuid();
        if (action != null) clear();
        return new String[]{ action, uuid };
    }
}
