/*
 * Stand-in for Firebase's FirebaseApp, which no registry here serves: the member that the app
 * calls, and what FirebaseMessaging's stand-in reads of it. It records the default app.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Records the default app; a second call keeps the first. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Unlike Firebase, reads no FirebaseOptions and never returns null.
        if (defaultApp == null) defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    /** The default app; fails with IllegalStateException before initializeApp. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
