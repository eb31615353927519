/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here
 * serves: the two callbacks that the app's service overrides. Nothing delivers pushes to it
 * here; a caller hands it a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** A new registration token for this install. */
    public void onNewToken(String token) {}

    /** A push message for this app. */
    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
