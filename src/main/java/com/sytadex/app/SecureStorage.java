package com.sytadex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/**
 * Encrypted storage for sensitive app secrets.
 *
 * Uses AndroidX Security library (EncryptedSharedPreferences) with a master key from
 * the Android Keystore. Falls back to plain SharedPreferences if encryption setup fails.
 *
 * Keys stored here:
 *  - api_token: API token
 *  - user_id:   current user's id
 *  - user_name: display name (cached)
 *  - fcm_token: most recent FCM token
 *  - device_id: per-install device identifier
 */
public final class SecureStorage {

    private static final String TAG = "SecureStorage";
    private static final String PREFS_FILE = "sytadex_secure_prefs";
    private static final String KEY_API_TOKEN = "api_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_DEVICE_ID = "device_id";

    private static SharedPreferences prefs;

    private SecureStorage() {}

    /** Initialize. Must be called before any other method. */
    public static synchronized void init(Context ctx) {
        // Idempotent: later calls keep the first instance, including a fallback one.
        if (prefs != null) return;
        try {
            MasterKey masterKey = new MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            prefs = EncryptedSharedPreferences.create(
                    ctx,
                    PREFS_FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            // Fallback: plain prefs (won't crash the app).
            Log.e(TAG, "Failed to initialize encrypted prefs", e);
            // The fallback file has a different name, so values saved while encryption worked are
            // not visible after a fallback, and the other way round.
            prefs = ctx.getSharedPreferences(PREFS_FILE + "_fallback", Context.MODE_PRIVATE);
        }
    }

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            // Every accessor fails fast until init has run once.
            throw new IllegalStateException("SecureStorage.init() not called");
        }
        return prefs;
    }

    // ── api_token ─────────────────────────────────────────────────────────────
    public static String getToken() {
        // Missing and cleared tokens both read as "", so callers test length rather than null.
        return getPrefs().getString(KEY_API_TOKEN, "");
    }

    public static void setToken(String token) {
        // Null is stored as "", so a null token is indistinguishable from an empty one; use
        // clearToken to remove the key.
        getPrefs().edit().putString(KEY_API_TOKEN, token == null ? "" : token).apply();
    }

    public static void clearToken() {
        getPrefs().edit().remove(KEY_API_TOKEN).apply();
    }

    // ── user_id ───────────────────────────────────────────────────────────────
    public static int getUserId() {
        // 0 means no user stored; WebViewManager only forwards ids greater than 0.
        return getPrefs().getInt(KEY_USER_ID, 0);
    }

    public static void setUserId(int id) {
        getPrefs().edit().putInt(KEY_USER_ID, id).apply();
    }

    // ── user_name ─────────────────────────────────────────────────────────────
    public static String getUserName() {
        return getPrefs().getString(KEY_USER_NAME, "");
    }

    public static void setUserName(String name) {
        getPrefs().edit().putString(KEY_USER_NAME, name == null ? "" : name).apply();
    }

    // ── fcm_token ─────────────────────────────────────────────────────────────
    public static String getFcmToken() {
        return getPrefs().getString(KEY_FCM_TOKEN, "");
    }

    public static void setFcmToken(String token) {
        getPrefs().edit().putString(KEY_FCM_TOKEN, token == null ? "" : token).apply();
    }

    // ── device_id ─────────────────────────────────────────────────────────────
    public static String getDeviceId() {
        return getPrefs().getString(KEY_DEVICE_ID, "");
    }

    public static void setDeviceId(String id) {
        getPrefs().edit().putString(KEY_DEVICE_ID, id == null ? "" : id).apply();
    }

    // ── Bulk clear (logout) ───────────────────────────────────────────────────
    /** Wipe ALL secure storage (token, user, FCM, device id). */
    public static void clearAll() {
        // apply() writes asynchronously; reads in this process see the cleared state immediately.
        getPrefs().edit().clear().apply();
    }
}
