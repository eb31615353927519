/*
 * Receives push messages and token refreshes. Data messages of type "incoming_call" pass a
 * 30-second per-UUID duplicate filter and a busy check; they are then recorded in CallManager,
 * flagged with PendingCallAction and shown as an incoming-call notification. Any other type
 * becomes a plain system notification, and messages with no data or no type are ignored. Refreshed
 * tokens are stored and passed to FcmRegistrar.
 */
package com.sytadex.app;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FirebaseCallMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FcmCallService";

    /**
     * These collections are static, so their entries last as long as the process rather than one
     * message. SHOWN_AT maps each UUID to when it was shown, and SHOWN_CALLS is kept to the same
     * keys.
     */
    private static final Set<String> SHOWN_CALLS = Collections.synchronizedSet(new HashSet<>());
    private static final Map<String, Long> SHOWN_AT = Collections.synchronizedMap(new HashMap<>());
    /**
     * A UUID that repeats within this many milliseconds of being shown is dropped.
     */
    private static final long DEDUP_MS = 30_000;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.i(TAG, "New FCM token (length=" + token.length() + ")");
        // Persist the new token.
        SecureStorage.setFcmToken(token);
        // Also try to register it with the backend right away.
        FcmRegistrar.registerAsync(FirebaseCallMessagingService.this, token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.i(TAG, "FCM received. from=" + remoteMessage.getFrom());
        Map<String, String> data = remoteMessage.getData();
        if (data == null || data.isEmpty()) {
            Log.w(TAG, "FCM has no data payload");
            return;
        }
        for (Map.Entry<String, String> e : data.entrySet()) {
            // Keys only: the values hold the caller's name and number.
            Log.i(TAG, "  data." + e.getKey());
        }
        String type = data.get("type");
        // Messages without a type are ignored.
        if (type == null) return;

        if ("incoming_call".equals(type)) {
            handleIncomingCall(data);
        } else {
            handleNotification(data);
        }
    }

    private void handleIncomingCall(@NonNull Map<String, String> data) {
        String callUuid = data.get("call_uuid");
        String callType = data.get("call_type");
        String callerName = data.get("caller_name");
        String callerNumber = data.get("caller_number");
        if (callUuid == null || callUuid.isEmpty()) {
            Log.w(TAG, "Incoming call has no call_uuid");
            return;
        }

        long now = System.currentTimeMillis();
        Long shownAt = SHOWN_AT.get(callUuid);
        // For example, a call shown at t=0 and repeated at t=12000 is skipped; by t=30000 the
        // entry has aged out, so the call is handled again.
        if (shownAt != null && (now - shownAt) < DEDUP_MS) {
            Log.i(TAG, "⏭️ Skipping duplicate incoming call: " + callUuid);
            return;
        }
        // Entries past the window are dropped first, so the sets do not grow without bound.
        SHOWN_AT.values().removeIf(t -> now - t >= DEDUP_MS);
        SHOWN_CALLS.retainAll(SHOWN_AT.keySet());
        // The UUID is recorded before the busy check, so a call skipped as busy is also
        // deduplicated for the next 30 seconds.
        SHOWN_AT.put(callUuid, now);
        SHOWN_CALLS.add(callUuid);

        CallManager.State st = CallManager.get().getState();
        // Any state other than IDLE or ENDED counts as busy, and the new call is neither stored
        // nor shown.
        if (st != CallManager.State.IDLE && st != CallManager.State.ENDED) {
            Log.i(TAG, "⏭️ Call already in progress — skipping notification");
            return;
        }

        Log.i(TAG, "Handling incoming call: uuid=" + callUuid);
        CallManager.get().setIncoming(callUuid, callType, callerName, callerNumber);
        // The "show" action is set before the notification is posted.
        PendingCallAction.set("show", callUuid);

        NotificationHelper.showIncomingCall(this, callUuid, callType, callerName, callerNumber);
    }

    private void handleNotification(@NonNull Map<String, String> data) {
        String title = data.get("title");
        String body = data.get("body");
        // A missing title falls back to the app name, and a missing body to an empty string.
        if (title == null) title = getString(R.string.app_name);
        if (body == null) body = "";
        NotificationHelper.showSystem(this, title, body);
    }
}
