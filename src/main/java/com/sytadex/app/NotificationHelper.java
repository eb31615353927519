/*
 * Builds and posts the app's notifications on two channels: a high-importance calls channel with
 * ringtone and vibration, and a default system channel. showIncomingCall posts one ongoing
 * notification under NOTIF_INCOMING whose full-screen and content intents open
 * IncomingCallActivity with the call extras. cancelIncomingCall removes it by the same id, so a
 * newer call replaces the previous one. buildForegroundNotification returns a silent ongoing
 * notification that reopens ActiveCallActivity, without posting it. On Android 8 and later the
 * channels must exist before posting, since each builder names its channel id.
 */
package com.sytadex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class NotificationHelper {
    public static final String CH_CALLS = "sytadex_calls";
    public static final String CH_SYSTEM = "sytadex_system";
    /**
     * One fixed id for all incoming calls, so posting again replaces the shown call and one cancel
     * removes it.
     */
    public static final int NOTIF_INCOMING = 1001;

    private NotificationHelper() {}

    /** Create the notification channels. Idempotent. */
    public static void createChannels(Context ctx) {
        // Before API 26 there are no channels, and priority set on each builder takes their place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel calls = new NotificationChannel(
                CH_CALLS, ctx.getString(R.string.channel_calls),
                NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription(ctx.getString(R.string.channel_calls_desc));
        calls.enableVibration(true);
        // Wait 0 ms, vibrate 500 ms, pause 300 ms, vibrate 500 ms.
        calls.setVibrationPattern(new long[]{0, 500, 300, 500});
        // Once a channel exists, creating it again updates only its name and description, so later
        // changes to sound or vibration here do not reach existing installs.
        calls.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(calls);

        NotificationChannel system = new NotificationChannel(
                CH_SYSTEM, ctx.getString(R.string.channel_system),
                NotificationManager.IMPORTANCE_DEFAULT);
        system.setDescription(ctx.getString(R.string.channel_system_desc));
        nm.createNotificationChannel(system);
    }

    /** Show a full-screen incoming-call notification. */
    public static void showIncomingCall(Context ctx,
                                         String callUuid,
                                         String callType,
                                         String callerName,
                                         String callerNumber) {
        Intent fullScreen = new Intent(ctx, IncomingCallActivity.class);
        // NO_HISTORY drops the call screen from the back stack once it is left, and
        // EXCLUDE_FROM_RECENTS keeps it out of the recent apps list.
        fullScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        fullScreen.putExtra("call_uuid", callUuid);
        fullScreen.putExtra("call_type", callType);
        fullScreen.putExtra("caller_name", callerName);
        fullScreen.putExtra("caller_number", callerNumber);

        // UPDATE_CURRENT replaces the extras of the pending intent already stored under request
        // code 1001, so the screen opens with the newest call's data. IMMUTABLE is required from
        // API 31.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent fullScreenPi = PendingIntent.getActivity(
            ctx, 1001, fullScreen, piFlags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(R.drawable.ic_call_incoming)
            .setContentTitle(ctx.getString(R.string.incoming_call))
            .setContentText(callerName + " · " + callerNumber)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreenPi, true)
            .setContentIntent(fullScreenPi)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        try {
            // Without the notification grant nothing is posted, and the full-screen screen is not
            // launched either.
            NotificationManagerCompat.from(ctx).notify(NOTIF_INCOMING, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted
        }
    }

    public static void cancelIncomingCall(Context ctx) {
        NotificationManagerCompat.from(ctx).cancel(NOTIF_INCOMING);
    }

    /** Build the persistent foreground-service notification for active calls. */
    public static android.app.Notification buildForegroundNotification(Context ctx, String title, String text) {
        Intent resumeIntent = new Intent(ctx, ActiveCallActivity.class);
        resumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT keeps a single pending intent under request code 0, so each rebuild
        // reuses it.
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, resumeIntent, piFlags);

        return new NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            // Silent, as the calls channel's ringtone, vibration and heads-up override the low
            // priority from Android 8.
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pi)
            .build();
    }

    /** Generic information notification. */
    public static void showSystem(Context ctx, String title, String text) {
        // Auto-cancel removes the notification when the user taps it.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_SYSTEM)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        try {
            // The id is NOTIF_ID_SYSTEM plus the clock's milliseconds modulo 1000, one of 1000
            // values. For example, a clock ending in 437 gives NOTIF_ID_SYSTEM + 437, and two
            // posts that share that remainder replace each other.
            NotificationManagerCompat.from(ctx).notify(
                (int) (System.currentTimeMillis() % 1000) + Constants.NOTIF_ID_SYSTEM, b.build());
        } catch (SecurityException ignored) {}
    }
}
