/*
 * Hosts the app's web front end in a WebView. initialize sets up the view's settings, cookies, the
 * AndroidBridge object and two clients, then loads the base URL. The WebViewClient keeps
 * navigation to listed hosts and their subdomains inside the view and hands every other link to an
 * outside app. It also shows the loader or the offline overlay around each load and, after every
 * finished page, injects a script that sets native flags and copies the stored token and user id
 * into localStorage. The WebChromeClient answers page requests for the microphone and camera from
 * the OS permission state.
 */
package com.sytadex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Central WebView manager for Android app.
 */
public class WebViewManager {
    private static final String TAG = "WebViewManager";

    /**
     * Hosts kept inside the WebView, the portal's among them; any subdomain of ringhub.example is
     * also kept.
     */
    private static final Set<String> ALLOWED_HOSTS = new HashSet<>(Arrays.asList(
        Uri.parse(NetworkUtils.baseUrl()).getHost(),
        "ringhub.example",
        "www.ringhub.example",
        "appassets.androidplatform.net"
    ));

    /**
     * Links with these schemes always go to another app. They are checked before hosts, so an
     * intent: or market: link is never loaded inside, whatever its host.
     */
    private static final Set<String> EXTERNAL_SCHEMES = new HashSet<>(Arrays.asList(
        "tel", "mailto", "sms", "smsto", "whatsapp", "tg", "viber", "market", "intent"
    ));

    /** Callback after page finishes loading */
    public interface OnPageFinishedListener {
        /**
         * Fired from each finished load, including reloads, so it can run more than once.
         */
        void onPageFinished();
    }

    private final Activity activity;
    private final WebView webView;
    /**
     * loader and offlineOverlay may be null; every use checks for that first.
     */
    private final ProgressBar loader;
    private final View offlineOverlay;
    private final ApiBridge bridge;
    private OnPageFinishedListener onPageFinishedListener;
    /**
     * False from onPageStarted until onPageFinished of the current load.
     */
    private boolean isPageLoaded = false;

    public WebViewManager(Activity activity, WebView webView, ProgressBar loader, View offlineOverlay) {
        this.activity = activity;
        this.webView = webView;
        this.loader = loader;
        this.offlineOverlay = offlineOverlay;
        // Built once here, so getBridge returns the same object that initialize registers.
        this.bridge = new ApiBridge(activity);
    }

    /** Register a callback for when the page finishes loading */
    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        this.onPageFinishedListener = listener;
    }

    /** Whether the web page has finished loading */
    public boolean isPageLoaded() { return isPageLoaded; }

    @SuppressLint("SetJavaScriptEnabled")
    public void initialize() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Adds an app marker to the default user-agent string, so every request from this view
        // carries it.
        settings.setUserAgentString(
            settings.getUserAgentString() + " SytaDexAndroid/" + "1.0.0"
        );

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted for this view, and flush writes the cookie store to
        // disk right away.
        cm.setAcceptThirdPartyCookies(webView, true);
        cm.flush();

        // Every page's JavaScript sees the bridge as AndroidBridge; the injected script calls
        // requestFcmToken on it. The bridge is registered before loadUrl, because an interface
        // becomes visible only on the next page load.
        webView.addJavascriptInterface(bridge, "AndroidBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // True cancels the load inside the WebView and false lets it go on; handleUrl
                // makes that choice.
                return handleUrl(request.getUrl());
            }

            // This older String overload runs the same logic.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isPageLoaded = false;
                if (loader != null) loader.setVisibility(View.VISIBLE);
                // Hiding the overlay here means a retry shows only the loader.
                if (offlineOverlay != null) offlineOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loader != null) loader.setVisibility(View.GONE);
                // window globals and the listener are set again per page, so the script runs after
                // every navigation.
                injectNativeHelpers(url);
                CookieManager.getInstance().flush();
                isPageLoaded = true;
                // Notify listener; failures are logged, not rethrown
                if (onPageFinishedListener != null) {
                    Log.e("WebViewManager", ">>> onPageFinished — notifying listener <<<");
                    try {
                        onPageFinishedListener.onPageFinished();
                    } catch (Exception e) {
                        Log.e("WebViewManager", "onPageFinishedListener failed: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only a failed main page shows the offline overlay; failed images or scripts are
                // ignored.
                if (request.isForMainFrame()) {
                    if (offlineOverlay != null) offlineOverlay.setVisibility(View.VISIBLE);
                    if (loader != null) loader.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                // HTTP error statuses are only logged, and the page still renders.
                Log.w(TAG, "HTTP error: " + errorResponse.getStatusCode() + " " + request.getUrl());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Any certificate error cancels the load instead of going on.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                String[] resources = request.getResources();
                Log.i(TAG, ">>> onPermissionRequest: " + Arrays.toString(resources));
                // Grant ONLY what Android already has the OS permission for.
                List<String> granted = new ArrayList<>();
                boolean needsMic = false, needsCam = false;
                // Other resource types are neither granted nor requested, so they never reach the
                // grant list. For example, if a page asks for audio and video and only the
                // microphone is granted, it gets audio now and a camera request is shown; the page
                // has to ask again after the user accepts.
                for (String r : resources) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                        needsMic = true;
                        if (PermissionManager.hasMicrophone(activity))
                            granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                    } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                        needsCam = true;
                        if (PermissionManager.hasCamera(activity))
                            granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                    }
                }
                // Ask for OS permissions that are still missing, both in one request when both are,
                // as Android cancels a request made while another is open.
                if (needsMic && !PermissionManager.hasMicrophone(activity) && needsCam && !PermissionManager.hasCamera(activity))
                    ActivityCompat.requestPermissions(activity,
                            new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }, Constants.REQ_PERM_MIC);
                else if (needsMic && !PermissionManager.hasMicrophone(activity))
                    PermissionManager.requestMicrophone(activity);
                else if (needsCam && !PermissionManager.hasCamera(activity))
                    PermissionManager.requestCamera(activity);
                // Grant the subset Android approves right now
                if (!granted.isEmpty()) {
                    request.grant(granted.toArray(new String[0]));
                    Log.i(TAG, ">>> Granted: " + granted);
                } else {
                    request.deny();
                    Log.w(TAG, ">>> Denied (no permissions granted)");
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Geolocation is always refused, and the refusal is not remembered.
                callback.invoke(origin, false, false);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d("WebViewConsole", msg.message() + " @" + msg.lineNumber());
                // Returning true marks the message as handled after it is logged with its line
                // number.
                return true;
            }
        });

        // Load the home page
        String url = NetworkUtils.baseUrl() + "/?app=android&v=" + "1.0.0";
        // The query string tells the page it runs in the Android app and which app version.
        webView.loadUrl(url);
    }

    private boolean handleUrl(Uri url) {
        if (url == null) return false;
        // Both parts are lowercased so that mixed-case schemes and hosts still match the lowercase
        // entries.
        String scheme = (url.getScheme() == null) ? "" : url.getScheme().toLowerCase();
        String host   = (url.getHost() == null)   ? "" : url.getHost().toLowerCase();

        if (EXTERNAL_SCHEMES.contains(scheme)) {
            openExternal(url);
            return true;
        }
        if (ALLOWED_HOSTS.contains(host)) return false;

        // The leading dot is required, so a host that only ends in the same letters is not kept.
        if (host.endsWith(".ringhub.example")) return false;

        // Web links to hosts that are not kept go to a browser or other app; any other scheme also
        // goes to openExternal below.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            openExternal(url);
            return true;
        }

        openExternal(url);
        return true;
    }

    private void openExternal(Uri url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, url);
            // NEW_TASK opens the target in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            Log.d(TAG, "Opened externally: " + url);
        } catch (Exception e) {
            Log.w(TAG, "Cannot open externally: " + url + " — " + e.getMessage());
            // If no app can handle the link, the WebView loads it itself as a last resort, but only
            // on a host that it keeps.
            if (isKeptHost(url))
                try { webView.loadUrl(url.toString()); } catch (Exception ignored) {}
        }
    }

    /** Whether the WebView keeps the link's host: an allowed host or a ringhub.example subdomain. */
    private static boolean isKeptHost(Uri url) {
        // Uses the same host test as handleUrl, so the load fallback and token injection follow
        // the navigation rules.
        String host = (url.getHost() == null) ? "" : url.getHost().toLowerCase();
        return ALLOWED_HOSTS.contains(host) || host.endsWith(".ringhub.example");
    }

    private void injectNativeHelpers(String url) {
        // Stays empty for pages on hosts that are not kept, so they receive no token.
        String savedToken = "";
        try {
            // Only a page on a kept host is given the stored token.
            if (isKeptHost(Uri.parse(url))) savedToken = SecureStorage.getToken();
            if (savedToken == null) savedToken = "";
        } catch (Exception e) {
            Log.e(TAG, "getToken failed: " + e.getMessage());
        }
        String savedUserId = "";
        try {
            int uid = SecureStorage.getUserId();
            // A user id of 0 or below leaves the string empty, and the script then skips user_id.
            if (uid > 0) savedUserId = String.valueOf(uid);
        } catch (Exception ignored) {}

        // An api_token already in localStorage is never overwritten, but a present user_id always
        // is. The script calls window.onNativeReady if the page defines it, and a sytadex:login
        // event asks the bridge for an FCM token. Every value passes through jsonStr.
        String js =
            "(function(){" +
            "  window.SYTADEX_NATIVE = true;" +
            "  window.SYTADEX_PLATFORM = 'android';" +
            "  window.SYTADEX_APP_VERSION = " + jsonStr("1.0.0") + ";" +
            "  window.SYTADEX_BASE_URL = " + jsonStr(NetworkUtils.baseUrl()) + ";" +
            "  var savedToken = " + jsonStr(savedToken) + ";" +
            "  if (savedToken && savedToken.length > 0) {" +
            "    if (!localStorage.getItem('api_token')) {" +
            "      localStorage.setItem('api_token', savedToken);" +
            "      console.log('[WebView] Restored token from Android');" +
            "    }" +
            "  }" +
            "  var savedUserId = " + jsonStr(savedUserId) + ";" +
            "  if (savedUserId) localStorage.setItem('user_id', savedUserId);" +
            "  if (window.onNativeReady) { try { window.onNativeReady(); } catch(e){} }" +
            "  window.addEventListener('sytadex:login', function() {" +
            "    try { AndroidBridge.requestFcmToken(); } catch(e){}" +
            "  });" +
            "})();";
        webView.evaluateJavascript(js, null);
        // Only the token's length is logged.
        Log.e(TAG, ">>> injectNativeHelpers: token length=" + savedToken.length() + " <<<");
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     * For example, a"b\c becomes "a\"b\\c".
     */
    private static String jsonStr(String s) {
        if (s == null) return "\"\"";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * shouldOverrideUrlLoading does not run for loads started from code, so this bypasses
     * handleUrl.
     */
    public void loadUrl(String url) { webView.loadUrl(url); }

    /** Reload current page */
    public void reload() { webView.reload(); }

    /** Evaluate JavaScript in the WebView */
    public void evaluateJs(String js) { webView.evaluateJavascript(js, null); }

    /**
     * Returns the same bridge that initialize exposes to pages as AndroidBridge.
     */
    public ApiBridge getBridge() { return bridge; }
}
