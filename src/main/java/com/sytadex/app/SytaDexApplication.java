package com.sytadex.app;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Application entry point.
 *
 * Initialises Firebase, notification channels and SecureStorage, then
 * fetches the FCM token asynchronously.
 *
 * Each step is guarded so a failure in one does not stop the app from starting.
 */
public class SytaDexApplication extends Application {

    private static final String TAG = "SytaDexApp";
    private static SytaDexApplication instance;

    public static SytaDexApplication getInstance() {
        return instance;
    }

    /**
     * Steps run in a fixed order, each in its own try so one failure still lets the rest and app
     * startup continue.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance is non-null for anything started during the steps below.
        instance = this;

        Log.e(TAG, ">>> SytaDexApplication.onCreate() START <<<");

        // 1. Explicit Firebase initialization.
        try {
            FirebaseApp.initializeApp(this);
            Log.e(TAG, ">>> FirebaseApp initialized OK <<<");
        } catch (Exception e) {
            Log.e(TAG, ">>> FirebaseApp init FAILED <<<", e);
        }

        // 2. Notification channels.
        try {
            // Channels must exist before any notification is posted on them.
            NotificationHelper.createChannels(this);
            Log.e(TAG, ">>> Notification channels created <<<");
        } catch (Throwable t) {
            Log.e(TAG, ">>> NotificationHelper FAILED <<<", t);
        }

        // 3. SecureStorage.
        try {
            SecureStorage.init(this);
            if (SecureStorage.getDeviceId().isEmpty())
                SecureStorage.setDeviceId(java.util.UUID.randomUUID().toString());
            Log.e(TAG, ">>> SecureStorage initialized <<<");
        } catch (Throwable t) {
            Log.e(TAG, ">>> SecureStorage FAILED <<<", t);
        }

        // 4. Fetch FCM token ASYNC; it is stored once the task completes.
        try {
            // The token is only stored here, not sent to the backend; registration happens
            // elsewhere.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.e(TAG, ">>> FCM fetch FAILED <<<", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        // An empty or null token is never stored.
                        if (token != null && !token.isEmpty()) {
                            Log.e(TAG, ">>> FCM token stored. Length=" + token.length() + " <<<");
                            SecureStorage.setFcmToken(token);
                        }
                    });
        } catch (Throwable t) {
            Log.e(TAG, ">>> FCM not available <<<", t);
        }

        Log.e(TAG, ">>> SytaDexApplication.onCreate() END <<<");
    }
}
