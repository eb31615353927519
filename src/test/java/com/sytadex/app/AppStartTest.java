/*
 * Checks what app start sets up. The calls channel exists at high importance and the system
 * channel exists. MainActivity shows the WebView loading the portal base URL, with JavaScript, DOM
 * storage, cookies and the app's user-agent suffix, and an FCM token is stored. The device id is
 * created once and kept when the application starts again.
 */
package com.sytadex.app;

import android.app.NotificationManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

    @Test
    public void appCreatesChannelsAndMainActivityHostsThePortal() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel(Constants.CHANNEL_CALLS).getImportance());
        assertNotNull(nm.getNotificationChannel(Constants.CHANNEL_SYSTEM));

        MainActivity main = startMain();
        idle(0);
        assertEquals(View.VISIBLE, webView(main).getVisibility());
        assertNotNull(bridge(main));
        assertTrue(web(main).getLastLoadedUrl().startsWith(NetworkUtils.baseUrl() + "/"));
        WebSettings settings = webView(main).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" SytaDexAndroid/1.0.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        // The token fetched on create is stored.
        assertFalse(SecureStorage.getFcmToken().isEmpty());
    }

    @Test
    public void startStoresADeviceIdAndKeepsAStoredOne() {
        // onCreate is called again on the same application object. The stored id must survive the
        // second call unchanged.
        app.onCreate();
        String first = SecureStorage.getDeviceId();
        assertFalse(first.isEmpty());
        app.onCreate();
        assertEquals(first, SecureStorage.getDeviceId());
    }
}
