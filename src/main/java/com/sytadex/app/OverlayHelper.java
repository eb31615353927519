/*
 * Opens the system screen for drawing over other apps when the app lacks that permission. The
 * settings screen for this package is tried first, then the general one if starting it throws; if
 * both fail, the failure is only logged.
 */
package com.sytadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * Provides a safe way to request SYSTEM_ALERT_WINDOW (draw over other apps).
 */
public final class OverlayHelper {

    private static final String TAG = "OverlayHelper";

    private OverlayHelper() {}

    public static boolean canDrawOverlays(Context context) {
        // Settings.canDrawOverlays exists from API 23.
        return Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity) {
        if (canDrawOverlays(activity)) {
            Log.e(TAG, ">>> Overlay permission already granted <<<");
            return;
        }

        try {
            Log.e(TAG, ">>> Opening overlay permission settings <<<");

            // This is the system action for overlay settings; the package: URI opens this app's
            // own entry directly.
            Intent intent = new Intent(
                    "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + activity.getPackageName())
            );

            activity.startActivity(intent);

        } catch (Throwable t) {
            Log.e(TAG, ">>> Failed to open overlay settings <<<", t);

            try {
                // Fallback: open the overlay settings without a package URI
                Intent fallback = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                activity.startActivity(fallback);
            } catch (Throwable t2) {
                Log.e(TAG, ">>> Fallback also failed <<<", t2);
            }
        }
    }
}
