package com.sytadex.app;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The app's classes are instrumented so that their clock follows the main looper's.
@Config(instrumentedPackages = "com.sytadex.app")
public class MainScreenTest extends AppTestBase {

    /**
     * A minimal request for the WebViewClient callbacks; only the URL and the main-frame flag
     * vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        };
    }

    @Test
    public void failedMainPageShowsOfflineOverlayAndRetryReloads() {
        MainActivity main = startMain();
        WebViewClient client = web(main).getWebViewClient();
        View overlay = main.findViewById(R.id.offlineOverlay);
        // An error on a subresource keeps the overlay hidden; only a main-frame error shows it.
        client.onReceivedError(webView(main), request("https://portal.example/app.js", false), error());
        assertEquals(View.GONE, overlay.getVisibility());
        client.onReceivedError(webView(main), request("https://portal.example/", true), error());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Retry hides the overlay and reloads exactly once.
        main.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, web(main).getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryElseFinishesAndStillGoesBackAfter() {
        MainActivity main = startMain();
        // With history, back goes back a page and the activity keeps running.
        web(main).setCanGoBack(true);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        assertFalse(main.isFinishing());
        web(main).setCanGoBack(false);
        // With no history, back finishes the activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
        // On Android 12+ the task only moves back, and back must still go back in history on return.
        web(main).setCanGoBack(true);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, web(main).getGoBackInvocations());
    }

    @Test
    public void asksForPermissionsAtStartAndRefreshesTokenOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        // One request, as Android cancels one made while another is open.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // All four permissions are asked together under REQ_PERM_MIC.
        assertEquals(Constants.REQ_PERM_MIC, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // The battery optimization exemption request is started as an activity.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadow.getNextStartedActivity().getAction());

        idle(0);
        // With storage cleared, a pause and resume must fetch and store a fresh token.
        SecureStorage.clearAll();
        controller.pause().resume();
        idle(0);
        assertFalse(SecureStorage.getFcmToken().isEmpty());
    }

    @Test
    public void navigationKeepsPortalAndAllowedHostsInsideAndHandsTheRestToTheSystem() {
        MainActivity main = startMain();
        WebView view = webView(main);
        WebViewClient client = web(main).getWebViewClient();
        // false means the WebView loads the URL itself: the portal, and the app subdomain of the
        // allowed host.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://portal.example/calls", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://app.ringhub.example/x"));
        shadowOf(main).clearNextStartedActivities();

        // A tel link, a tel URI naming the allowed host, a look-alike host that is not a
        // subdomain, and an unrelated host all go to the system as ACTION_VIEW.
        for (String url : new String[] {"tel:+15550100", "tel://ringhub.example/1", "https://evilringhub.example/", "https://other.example/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, url));
            Intent external = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, external.getAction());
            assertEquals(url, external.getDataString());
        }

        // A link that nothing handles is loaded by the WebView itself, on a kept host only.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "https://nothing.example/"));
        // An unhandled link on a foreign host is replaced by the portal base URL with the app and
        // version parameters.
        assertEquals(NetworkUtils.baseUrl() + "/?app=android&v=1.0.0", web(main).getLastLoadedUrl());
        // The same fallback on an allowed host loads the link itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel://ringhub.example/1"));
        assertEquals("tel://ringhub.example/1", web(main).getLastLoadedUrl());
    }

    /**
     * A fake page request that records what was granted or denied.
     */
    private static class Request extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;
        Request(String... resources) { this.resources = resources; }
        public Uri getOrigin() { return Uri.parse("https://portal.example"); }
        public String[] getResources() { return resources; }
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }

    @Test
    public void pageMediaGetsWhatAndroidGrantedAndGeolocationIsRefused() {
        MainActivity main = startMain();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Request both = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        web(main).getWebChromeClient().onPermissionRequest(both);
        // With only the microphone granted, the page gets audio now and the camera is requested
        // under REQ_PERM_CAMERA.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Constants.REQ_PERM_CAMERA, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Request mic = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // When nothing asked for is granted, the whole request is denied and grant is never
        // called.
        web(main).getWebChromeClient().onPermissionRequest(mic);
        assertTrue(mic.denied);
        assertNull(mic.granted);
        // Both missing are asked in one request, as Android cancels one made while another is open.
        web(main).getWebChromeClient().onPermissionRequest(both);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // The flag becomes allow or retain; false means the location was refused and not
        // remembered.
        boolean[] allowed = {true};
        web(main).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://portal.example",
                (origin, allow, retain) -> allowed[0] = allow || retain);
        assertFalse(allowed[0]);
    }

    @Test
    public void pageFinishSetsGlobalsAndRestoresStoredSession() {
        MainActivity main = startMain();
        // The token holds a quote so the test can check that it is escaped as a JSON string.
        SecureStorage.setToken("tok\"1");
        SecureStorage.setUserId(7);
        web(main).getWebViewClient().onPageFinished(webView(main), "https://portal.example/");
        String js = web(main).getLastEvaluatedJavascript();
        assertTrue(js.contains("window.SYTADEX_NATIVE = true;"));
        assertTrue(js.contains("var savedToken = \"tok\\\"1\";"));
        assertTrue(js.contains("var savedUserId = \"7\";"));
        assertTrue(js.contains("window.onNativeReady()"));
        assertTrue(js.contains("'sytadex:login', function() {    try { AndroidBridge.requestFcmToken();"));

        // User id 0 counts as no user and is passed as an empty string.
        SecureStorage.setUserId(0);
        web(main).getWebViewClient().onPageFinished(webView(main), "https://portal.example/");
        assertTrue(web(main).getLastEvaluatedJavascript().contains("var savedUserId = \"\";"));
        // A page on another host is not given the token.
        web(main).getWebViewClient().onPageFinished(webView(main), "https://other.example/");
        assertTrue(web(main).getLastEvaluatedJavascript().contains("var savedToken = \"\";"));
    }

    /**
     * Loads the page, answers the readiness check when a value is given, then runs 300 ms of
     * looper time.
     */
    private static String dispatchAfterPageFinish(MainActivity main, String readiness) {
        web(main).getWebViewClient().onPageFinished(webView(main), "https://portal.example/");
        if (readiness != null) web(main).getLastEvaluatedJavascriptCallback().onReceiveValue(readiness);
        idle(300);
        return web(main).getLastEvaluatedJavascript();
    }

    @Test
    public void pendingAnswerReachesThePageOnceAndShowNever() {
        MainActivity main = startMain();
        // The uuid holds a quote so the test can check its escaping in both forms of dispatch.
        PendingCallAction.set(PendingCallAction.ACTION_ANSWER, "call-\"1");
        // A slower retry, due at 2500 ms, as onStart or onResume schedules it.
        web(main).getWebViewClient().onPageFinished(webView(main), "https://portal.example/");
        // A not-ready answer schedules a retry. The next load's ready answer then dispatches the
        // pending call.
        web(main).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        String js = dispatchAfterPageFinish(main, "\"yes\"");
        assertTrue(js, js.contains("window.SytaDexIncomingAnswer(\"call-\\\"1\")"));
        assertTrue(js.contains("new CustomEvent('nativeAnswerCall',{detail:\"call-\\\"1\"})"));
        // A dispatched answer clears the pending action.
        assertNull(PendingCallAction.getAction());

        // A pending show is never dispatched. Even after 1900 ms more the page gets only the
        // globals, and the action stays pending.
        PendingCallAction.set(PendingCallAction.ACTION_SHOW, "call-2");
        assertTrue(dispatchAfterPageFinish(main, null).contains("SYTADEX_NATIVE"));
        idle(1900);
        assertTrue(web(main).getLastEvaluatedJavascript().contains("SYTADEX_NATIVE"));
        assertEquals(PendingCallAction.ACTION_SHOW, PendingCallAction.getAction());
    }

    @Test
    public void pendingRejectWaitsLongerWhenSignedOutAndExpiresAfter30s() {
        MainActivity main = startMain();
        PendingCallAction.set(PendingCallAction.ACTION_REJECT, "call-3");
        // A not-ready page gets a script that checks API.isAuthed, and the reject follows 2200 ms
        // later.
        assertTrue(dispatchAfterPageFinish(main, "\"no\"").contains("API.isAuthed"));
        idle(2200);
        assertTrue(web(main).getLastEvaluatedJavascript().contains("nativeRejectCall"));

        PendingCallAction.set(PendingCallAction.ACTION_REJECT, "call-4");
        // Past 30 s the pending reject expires. The next load sends only the globals, and the
        // action is cleared.
        idle(30_001);
        assertTrue(dispatchAfterPageFinish(main, null).contains("SYTADEX_NATIVE"));
        assertNull(PendingCallAction.getAction());
    }
}
