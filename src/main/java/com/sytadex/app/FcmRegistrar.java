/*
 * Sends the push token to the backend's token registration endpoint in one asynchronous POST. The
 * request also carries the stored device ID and basic build details, and is authorized with the
 * stored API token. Without an API token the method returns before building a request, so
 * registration needs another call once a token exists. The outcome is only logged; nothing is
 * retried or reported back to the caller.
 */
package com.sytadex.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends the FCM registration token to the SytaDex backend so push
 * notifications can be directed to this device.
 *
 * If the user is already authenticated (API token present), we POST
 * immediately; otherwise nothing is sent.
 */
public final class FcmRegistrar {

    private static final String TAG = "FcmRegistrar";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private FcmRegistrar() {}

    /** Posts the FCM token to the backend if an API token is available. */
    public static void registerAsync(@NonNull Context context, @NonNull String fcmToken) {
        Log.e(TAG, ">>> registerAsync() START <<<");
        // The token is read from SecureStorage, which the application initializes at startup.
        String apiToken = SecureStorage.getToken();
        if (apiToken == null || apiToken.isEmpty()) {
            Log.e(TAG, ">>> No API token yet — will retry after login <<<");
            return;
        }

        // The endpoint path is appended straight onto this base URL.
        final String baseUrl = NetworkUtils.baseUrl();
        final String deviceId = SecureStorage.getDeviceId();
        Log.e(TAG, ">>> API token len=" + apiToken.length() + ", FCM len=" + fcmToken.length() + " <<<");
        Log.e(TAG, ">>> POST " + baseUrl + "/api/notifications/register-token.php <<<");

        JSONObject payload = new JSONObject();
        try {
            payload.put("device_id", deviceId);
            payload.put("fcm_token", fcmToken);
            payload.put("platform", "android");
            // app_version is a fixed string here, not read from the installed package.
            payload.put("app_version", "1.0.0");
            payload.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
            payload.put("os_version", "Android " + Build.VERSION.RELEASE);
        } catch (Exception e) {
            Log.e(TAG, ">>> Payload build failed <<<", e);
            return;
        }

        // A new client is built on each call, with 15-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(baseUrl + "/api/notifications/register-token.php")
                .addHeader("Authorization", "Bearer " + apiToken)
                .addHeader("Accept", "application/json")
                .post(RequestBody.create(payload.toString(), JSON))
                .build();

        // enqueue returns at once, and the callbacks below run on OkHttp's own threads, not the
        // caller's.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, ">>> registration NETWORK FAILURE <<<", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // The whole body is read so it can be logged. Non-2xx responses are logged but
                    // not handled differently otherwise.
                    String body = response.body() != null ? response.body().string() : "";
                    Log.e(TAG, ">>> HTTP " + response.code() + " <<<");
                    Log.e(TAG, ">>> Body: " + body + " <<<");
                    if (response.isSuccessful()) {
                        Log.e(TAG, ">>> ✓ FCM token REGISTERED <<<");
                    }
                } catch (Exception e) {
                    Log.e(TAG, ">>> Error reading response <<<", e);
                } finally {
                    // Closing in finally releases the response even when reading the body throws.
                    response.close();
                }
            }
        });
    }
}
