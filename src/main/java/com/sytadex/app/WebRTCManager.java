package com.sytadex.app;

/**
 * Placeholder for native WebRTC. All public methods are no-ops.
 */
public final class WebRTCManager {

    private static WebRTCManager instance;

    private WebRTCManager() {}

    /**
     * Lazily creates a single shared instance; synchronized so concurrent first calls cannot
     * create two.
     */
    public static synchronized WebRTCManager get() {
        if (instance == null) instance = new WebRTCManager();
        return instance;
    }

    /** No-op stub. */
    public void initialize() {}

    /** No-op stub. */
    public void startCall(String callUuid, boolean isCaller) {}

    /** No-op stub. */
    public void endCall() {}
}
