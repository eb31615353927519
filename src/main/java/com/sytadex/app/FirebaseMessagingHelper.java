/*
 * Requests the current push token from Firebase. When a non-empty token arrives, it is stored in
 * SecureStorage and handed to FcmRegistrar, with the application instance as context. Failures are
 * only logged, and the outer catch means calling this method does not throw even when Firebase
 * cannot be used.
 */
package com.sytadex.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/** Helper: fetch FCM token asynchronously after app has started. */
public final class FirebaseMessagingHelper {

    private static final String TAG = "FcmHelper";

    private FirebaseMessagingHelper() {}

    /**
     * The method returns at once; the listener runs later, when the token task completes.
     */
    public static void fetchTokenAsync() {
        Log.e(TAG, ">>> fetchTokenAsync() START <<<");
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.e(TAG, ">>> FCM fetch FAILED <<<", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        if (token != null && !token.isEmpty()) {
                            Log.e(TAG, ">>> FCM token obtained. Length=" + token.length() + " <<<");
                            SecureStorage.setFcmToken(token);
                            // Register with backend if user is already authenticated.
                            try {
                                // getInstance() is null until the application's onCreate has run,
                                // and in that case registration is skipped.
                                android.content.Context ctx = com.sytadex.app.SytaDexApplication.getInstance();
                                if (ctx != null) {
                                    FcmRegistrar.registerAsync(ctx, token);
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, ">>> FcmRegistrar FAILED <<<", t);
                            }
                        }
                    });
        } catch (Throwable e) {
            Log.e(TAG, ">>> FCM NOT INITIALIZED <<<", e);
        }
    }
}
