/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which no registry here serves:
 * only the members that the app calls. The token is this install's own, made once at random
 * and kept in the app's preferences; there is no push server behind it.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS_FILE = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Fails with IllegalStateException before FirebaseApp.initializeApp, as Firebase does. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** This install's token, made at random on the first call. */
    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            // Already complete, unlike Firebase, whose token comes from its server later.
            return Tasks.forResult(token);
        }
    }
}
