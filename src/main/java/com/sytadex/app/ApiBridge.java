package com.sytadex.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The page's way into native code, added to the WebView as AndroidBridge. JavaScript calls
 * arrive on the WebView's bridge thread, not the UI thread.
 */
public class ApiBridge {
    private static final String TAG = "ApiBridge";

    private final Activity activity;

    public ApiBridge(Activity activity) {
        this.activity = activity;
    }

    /** Stores the FCM token and registers it with the portal once an API token is stored. */
    @JavascriptInterface
    public void requestFcmToken() {
        Log.e(TAG, ">>> requestFcmToken() from page <<<");
        FirebaseMessagingHelper.fetchTokenAsync();
    }

    /** The page hands over its session after login, before it dispatches sytadex:login. */
    @JavascriptInterface
    public void saveAuth(String token, int userId) {
        SecureStorage.setToken(token);
        SecureStorage.setUserId(userId);
    }

    /** Clears the stored session, so a logged-out page is not given the old token back. */
    @JavascriptInterface
    public void logout() {
        SecureStorage.clearAll();
    }

    /** The phone's contacts as a JSON array; empty without the permission. */
    @JavascriptInterface
    public String getContacts(int limit) {
        return ContactManager.readContacts(activity, limit).toString();
    }

    @JavascriptInterface
    public String getCallState() {
        // Returned as a JSON string, since a bridge method can only hand the page primitives and
        // strings.
        return CallManager.get().toJson().toString();
    }

    /** Records the page's outgoing call, so a push during it is skipped as busy. */
    @JavascriptInterface
    public void startOutgoingCall(String uuid, long id, String type, String number) {
        CallManager.get().startOutgoing(uuid, id, type, number);
    }

    /** The page reports that the call ended; closes the call screens. */
    @JavascriptInterface
    public void endCall() {
        // Unlike the native End button, this sends nothing back to the page, which started the
        // end. The broadcast closes both IncomingCallActivity and ActiveCallActivity.
        CallManager.get().end();
        NotificationHelper.cancelIncomingCall(activity);
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent(Constants.ACTION_CALL_ENDED));
    }

    /** Tells the page the result of a microphone or camera request, so it can ask for media again. */
    public void notifyJsPermissionResult(boolean granted) {
        String js = "window.dispatchEvent(new CustomEvent('nativePermissionResult',{detail:"
                + granted + "}));";
        // This method has no JavascriptInterface annotation, so the page cannot call it. The cast
        // needs the bridge to be built with a MainActivity. evaluateJs is run on the UI thread
        // because WebView calls must be made there.
        activity.runOnUiThread(() -> ((MainActivity) activity).evaluateJs(js));
    }
}
