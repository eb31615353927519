/*
 * Wraps Android permission checks and requests in static helpers that take an Activity or Context,
 * so a screen can call a "has" method and then the matching "request" method. Contacts,
 * microphone, camera and notifications go through ActivityCompat.requestPermissions with a request
 * code from Constants, and the user's answer arrives later in the Activity's
 * onRequestPermissionsResult. Full-screen-intent and battery-optimization exemptions instead open
 * a system screen that reports nothing back, so callers must re-check with the matching "has"
 * method afterwards. Version checks make the "has" methods return true where the OS has no such
 * permission.
 */
package com.sytadex.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Centralized permission helper.
 *
 * Single place for checking and requesting the permissions the app needs.
 */
public final class PermissionManager {
    /**
     * The class only holds static helpers, so it is never instantiated.
     */
    private PermissionManager() {}

    // ── Contacts ────────────────────────────────────────────────
    public static boolean hasContacts(Activity a) {
        // Only PERMISSION_GRANTED counts as granted, so a permission that was never asked for
        // reads as missing.
        return ContextCompat.checkSelfPermission(a, android.Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestContacts(Activity a) {
        // Returns at once, and the answer comes back under REQ_PERM_CONTACTS. A check made right
        // after this call still sees the old state.
        ActivityCompat.requestPermissions(a,
                new String[]{ android.Manifest.permission.READ_CONTACTS },
                Constants.REQ_PERM_CONTACTS);
    }

    // ── Microphone (for calls) ──────────────────────────────────
    public static boolean hasMicrophone(Activity a) {
        return ContextCompat.checkSelfPermission(a, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestMicrophone(Activity a) {
        ActivityCompat.requestPermissions(a,
                new String[]{ android.Manifest.permission.RECORD_AUDIO },
                Constants.REQ_PERM_MIC);
    }

    // ── Camera (for video calls) ────────────────────────────────
    public static boolean hasCamera(Activity a) {
        return ContextCompat.checkSelfPermission(a, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCamera(Activity a) {
        ActivityCompat.requestPermissions(a,
                new String[]{ android.Manifest.permission.CAMERA },
                Constants.REQ_PERM_CAMERA);
    }

    // ── Notifications (Android 13+) ─────────────────────────────
    public static boolean hasNotifications(Activity a) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, notifications
        // need no grant, and true lets callers skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true; // not needed pre-33
        return ContextCompat.checkSelfPermission(a, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestNotifications(Activity a) {
        // Does nothing below API 33, matching hasNotifications, which already reports true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        ActivityCompat.requestPermissions(a,
                new String[]{ android.Manifest.permission.POST_NOTIFICATIONS },
                Constants.REQ_PERM_NOTIFICATIONS);
    }

    // ── Full-screen intent (Android 14+) ────────────────────────
    public static boolean hasFullScreenIntent(Context ctx) {
        // canUseFullScreenIntent is checked only from API 34; earlier versions report true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as not allowed.
        return nm != null && nm.canUseFullScreenIntent();
    }

    public static void requestFullScreenIntent(Activity a) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        // Any failure, such as no activity handling this settings action, is swallowed, and the
        // state stays unchanged.
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
            // The package: URI opens this app's entry in the system settings page rather than a
            // dialog. Nothing is returned, so re-check with hasFullScreenIntent.
            i.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivity(i);
        } catch (Throwable ignored) {}
    }

    // ── Battery optimization exemption ──────────────────────────
    public static boolean isIgnoringBatteryOptimizations(Context ctx) {
        PowerManager pm = (PowerManager)
                ctx.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as exempt, so callers will not prompt.
        return pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    @SuppressWarnings("BatteryLife")
    public static void requestIgnoreBatteryOptimizations(Activity a) {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // Asks the system to exempt this package. The call returns at once, and any failure to
            // start the screen is ignored.
            i.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivity(i);
        } catch (Throwable ignored) {}
    }

    // ── Convenience: ensure call-related permissions ────────────
    /** True if all permissions required for voice+video call screens are granted; otherwise requests the missing ones. */
    public static boolean ensureCallPermissions(Activity a) {
        // Only missing permissions are collected. For example, on API 33 with the microphone
        // granted and the camera and notifications missing, the list becomes {CAMERA,
        // POST_NOTIFICATIONS}.
        List<String> need = new ArrayList<>();
        if (!hasMicrophone(a)) need.add(android.Manifest.permission.RECORD_AUDIO);
        if (!hasCamera(a))     need.add(android.Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotifications(a))
            need.add(android.Manifest.permission.POST_NOTIFICATIONS);
        if (need.isEmpty()) return true;
        // Results come back under REQ_PERM_MIC, the same code requestMicrophone uses, so the
        // result handler must look at the permissions array to tell the two apart.
        ActivityCompat.requestPermissions(a, need.toArray(new String[0]),
                Constants.REQ_PERM_MIC); // generic code
        // False means a request is pending. The caller should wait for the result and then call
        // this again.
        return false;
    }
}
