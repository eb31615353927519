/*
 * Hosts the web app in a WebView and acts as the native side of answering and rejecting incoming
 * calls. onCreate registers the instance in MainActivityHolder, sets up WebViewManager with a
 * page-finished hook, loads the login page, installs back handling, requests permissions and
 * refreshes the messaging token. Call actions stored in PendingCallAction are checked on start,
 * resume, new intent and page finish. Each check asks the page whether its API reports an
 * authenticated session, then schedules dispatchPendingAction, which re-reads the stored action so
 * that a given action is sent once and then cleared. Cookies are flushed on pause, stop and
 * destroy, and the holder is cleared in onDestroy.
 */
package com.sytadex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    private WebView webView;
    private LinearLayout offlineOverlay;
    /**
     * Stays null when the layout has no loadingOverlay, and is passed to WebViewManager as it is.
     */
    private ProgressBar loader;
    private WebViewManager webViewManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before the WebView is set up, so IncomingCallActivity can reach this instance even
        // before a page loads.
        MainActivityHolder.set(this);

        Log.e(TAG, ">>> onCreate START <<<");

        // WebView debugging only in debuggable builds
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Remote inspection of page content is turned on only when the installed build is marked
        // debuggable.
        WebView.setWebContentsDebuggingEnabled(debuggable);
        Log.e(TAG, ">>> WebView debugging " + (debuggable ? "ENABLED" : "DISABLED"));

        webView = findViewById(R.id.webView);
        offlineOverlay = findViewById(R.id.offlineOverlay);
        View loadingOverlayView = findViewById(R.id.loadingOverlay);
        if (loadingOverlayView != null) {
            loader = loadingOverlayView.findViewById(android.R.id.progress);
        }
        Button retry = findViewById(R.id.retryButton);
        if (retry != null)
            retry.setOnClickListener(v -> {
                if (offlineOverlay != null)
                    offlineOverlay.setVisibility(View.GONE);
                if (webViewManager != null)
                    webViewManager.reload();
            });

        webViewManager = new WebViewManager(this, webView, loader, offlineOverlay);
        // Registered before initialize, so the very first page finish also checks for a stored
        // call action.
        webViewManager.setOnPageFinishedListener(() -> {
            Log.e(TAG, ">>> onPageFinished — checking pending action <<<");
            checkPendingCallAction();
        });
        webViewManager.initialize();

        String serverUrl = NetworkUtils.baseUrl();
        // Also rejects the literal text "null", so a missing base URL never becomes part of the
        // page address.
        if (serverUrl == null || serverUrl.isEmpty() || serverUrl.equalsIgnoreCase("null"))
            serverUrl = "https://portal.example";

        if (webView != null && webView.getUrl() == null)
            webView.loadUrl(serverUrl + "/login?app=android&v=1.0.0");

        // Walks the WebView's history first; leaving the app happens only once there is no page
        // left to go back to.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack())
                    webView.goBack();
                else {
                    // Disables this callback and re-dispatches so the default back handling
                    // (finishing, or moving the task back on Android 12+) runs instead of looping
                    // back here, then enables it again for when the user returns.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        requestAppPermissions();

        // Always refresh FCM token on start
        Log.e(TAG, ">>> Calling FirebaseMessagingHelper.fetchTokenAsync() <<<");
        FirebaseMessagingHelper.fetchTokenAsync();

        Log.e(TAG, ">>> onCreate END <<<");
    }

    private void requestAppPermissions() {
        // Android cancels a request made while another is open, so the missing permissions are
        // asked in one request, under the code of the first of them.
        List<String> missing = new ArrayList<>();
        // Zero means no code has been picked yet. The first missing permission, in the order
        // microphone, camera, contacts, notifications, picks the code. For example, with the
        // microphone granted and camera and contacts missing, a single request asks for both under
        // REQ_PERM_CAMERA.
        int requestCode = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, ">>> Requesting RECORD_AUDIO <<<");
            missing.add(Manifest.permission.RECORD_AUDIO);
            requestCode = Constants.REQ_PERM_MIC;
        } else
            Log.e(TAG, ">>> RECORD_AUDIO already granted <<<");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, ">>> Requesting CAMERA <<<");
            missing.add(Manifest.permission.CAMERA);
            if (requestCode == 0) requestCode = Constants.REQ_PERM_CAMERA;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_CONTACTS);
            if (requestCode == 0) requestCode = Constants.REQ_PERM_CONTACTS;
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is not asked for
        // earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.POST_NOTIFICATIONS);
                if (requestCode == 0) requestCode = Constants.REQ_PERM_NOTIFICATIONS;
            }
        }
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        // From API 34 the full-screen incoming-call notification needs its own grant, which is
        // checked separately from the request above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (!PermissionManager.hasFullScreenIntent(this))
                PermissionManager.requestFullScreenIntent(this);
        }
        // Opens the exemption request only when the app is still under battery optimization.
        if (!PermissionManager.isIgnoringBatteryOptimizations(this))
            PermissionManager.requestIgnoreBatteryOptimizations(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read: each request here asks first for the permission that its
        // code names.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.e(TAG, ">>> onRequestPermissionsResult: code=" + requestCode + " granted=" + granted);
        // Only the microphone and camera codes reach the page; contacts and notification results
        // are logged and nothing more. For example, a camera request with camera denied and
        // contacts granted reports false.
        if (webViewManager != null && webViewManager.getBridge() != null) {
            ApiBridge bridge = webViewManager.getBridge();
            if (requestCode == Constants.REQ_PERM_MIC)
                bridge.notifyJsPermissionResult(granted);
            else if (requestCode == Constants.REQ_PERM_CAMERA)
                bridge.notifyJsPermissionResult(granted);
        }
        // Only logs; the page has already been told through the bridge above.
        if (requestCode == Constants.REQ_PERM_MIC && granted && webView != null)
            Log.e(TAG, ">>> ✅ MIC granted — notifying JS <<<");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set again on every start and resume, so the holder points at the instance that is now
        // visible.
        MainActivityHolder.set(this);
        // Several lifecycle calls can each schedule a dispatch for one action;
        // dispatchPendingAction skips any action that is no longer stored.
        checkPendingCallAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivityHolder.set(this);
        FirebaseMessagingHelper.fetchTokenAsync();
        checkPendingCallAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Flushing writes the session cookies to storage, so the login survives if the process
            // is killed while in the background.
            CookieManager.getInstance().flush();
            Log.e(TAG, ">>> onPause: cookies flushed <<<");
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * An action that is missing or past its 30 s expiry reads as null, and nothing is scheduled.
     */
    private void checkPendingCallAction() {
        String action = PendingCallAction.getAction();
        String uuid = PendingCallAction.getCallUuid();
        if (action == null || uuid == null)
            return;
        // SHOW is not handled here and stays stored for other readers.
        if (PendingCallAction.ACTION_SHOW.equals(action))
            return;
        Log.e(TAG, ">>> Pending action: " + action + " uuid=" + uuid);
        // If either is null the action stays stored and is picked up by a later lifecycle call or
        // page finish.
        if (webViewManager == null || webView == null)
            return;
        // Dispatch sooner when the page's API reports an authenticated session
        webView.evaluateJavascript(
                "(function(){   if (typeof API !== 'undefined' && API.isAuthed && API.isAuthed()) return 'yes'; "
                        + " return 'no';})();",
                value -> {
                    // evaluateJavascript returns the result as JSON, for example "yes" with its
                    // quotes. After the quotes are stripped, "yes" gives 300 ms; "no", null or an
                    // error gives 2500 ms.
                    String v = value != null ? value.replace("\"", "").trim() : "";
                    boolean isReady = v.contains("yes");
                    long delay = isReady ? 300 : 2500;
                    webView.postDelayed(() -> dispatchPendingAction(action, uuid), delay);
                });
    }

    private void dispatchPendingAction(String action, String uuid) {
        try {
            // Several retries can be scheduled for one action; only one that is still pending is
            // sent.
            if (!action.equals(PendingCallAction.getAction()) || !uuid.equals(PendingCallAction.getCallUuid()))
                return;
            String js;
            String quotedUuid = JSONObject.quote(uuid);
            // Calls the page's own handler when it is defined; otherwise it fires the same
            // CustomEvent that IncomingCallActivity sends.
            if (PendingCallAction.ACTION_ANSWER.equals(action))
                js = "if (typeof window.SytaDexIncomingAnswer === 'function') { "
                        + " window.SytaDexIncomingAnswer(" + quotedUuid + ");"
                        + "} else { "
                        + " window.dispatchEvent(new CustomEvent('nativeAnswerCall',{detail:" + quotedUuid + "}));"
                        + "}";
            else if (PendingCallAction.ACTION_REJECT.equals(action))
                js = "if (typeof window.SytaDexIncomingReject === 'function') { "
                        + " window.SytaDexIncomingReject(" + quotedUuid + ");"
                        + "} else { "
                        + " window.dispatchEvent(new CustomEvent('nativeRejectCall',{detail:" + quotedUuid + "}));"
                        + "}";
            else
                return;
            // The stored action is cleared only after evaluateJs returns; if it throws, the action
            // stays stored until its expiry.
            webViewManager.evaluateJs(js);
            Log.e(TAG, ">>> Dispatched: " + action + " for " + uuid);
            PendingCallAction.clear();
        } catch (Exception e) {
            Log.e(TAG, ">>> Dispatch failed: " + e.getMessage());
        }
    }

    /**
     * IncomingCallActivity reads this before sending its delayed answer event.
     */
    public boolean isPageLoaded() {
        return webViewManager != null && webViewManager.isPageLoaded();
    }

    public void evaluateJs(String js) {
        if (webViewManager != null)
            webViewManager.evaluateJs(js);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the launch intent, so getIntent returns the newest extras.
        setIntent(intent);
        Log.e(TAG, ">>> onNewIntent <<<");
        if (intent == null)
            return;
        // A missing or empty uuid ends handling. auto_answer stores ANSWER again and restarts its
        // expiry; without it, only an action already stored is checked.
        boolean autoAnswer = intent.getBooleanExtra("auto_answer", false);
        String callUuid = intent.getStringExtra("call_uuid");
        if (callUuid == null || callUuid.isEmpty())
            return;
        if (autoAnswer)
            PendingCallAction.set(PendingCallAction.ACTION_ANSWER, callUuid);
        checkPendingCallAction();
    }

    @Override
    protected void onDestroy() {
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
        // Cleared before the WebView is destroyed, so no other component evaluates JS on it
        // afterwards.
        MainActivityHolder.clear();
        if (webView != null) {
            // Loading a blank page unloads the current page before the WebView is destroyed and
            // the field is dropped.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
