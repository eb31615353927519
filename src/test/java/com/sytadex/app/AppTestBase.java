/*
 * Base for the Robolectric tests. Before each test it clears SecureStorage, ends any CallManager
 * call and clears PendingCallAction, since that static state outlives a single test. Its helpers
 * start MainActivity, run the main looper and reach the WebView, its shadow and the registered
 * AndroidBridge object.
 */
package com.sytadex.app;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The app as Robolectric starts it, with the static call and storage state reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetState() {
        app = RuntimeEnvironment.getApplication();
        SecureStorage.clearAll();
        CallManager.get().end();
        PendingCallAction.clear();
    }

    /**
     * Runs main-looper tasks due within the given time; 0 runs only those already due.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    protected static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    protected static ApiBridge bridge(Activity activity) {
        // The object MainActivity added under the bridge name, cast back to ApiBridge.
        return (ApiBridge) web(activity).getJavascriptInterface(Constants.JS_BRIDGE_NAME);
    }
}
