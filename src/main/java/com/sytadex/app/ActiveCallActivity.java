/*
 * Shows the call in progress and posts its ongoing notification under NOTIF_ID_FOREGROUND. The
 * caller comes from the launching intent's extras or, without a call_uuid extra, from CallManager.
 * onCreate marks the call IN_PROGRESS and starts a once-a-second mm:ss ticker. The End button
 * tells the page through MainActivity's WebView, ends the CallManager call and sends
 * ACTION_CALL_ENDED locally, and endReceiver finishes the screen whenever that broadcast arrives,
 * whoever sent it. onDestroy stops the ticker, cancels the notification and unregisters the
 * receiver.
 */
package com.sytadex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Screen of the call in progress. Opened by IncomingCallActivity after Answer with the call's
 * extras, or from the ongoing notification without them, when CallManager's call is shown.
 */
public class ActiveCallActivity extends AppCompatActivity {
    private static final String TAG = "ActiveCallActivity";

    /**
     * Read again by endCall. It can be null when the source it came from had none, and
     * String.valueOf there turns that into the text null.
     */
    private String callUuid;
    private TextView durationView;
    /**
     * elapsedRealtime at onCreate. The count does not jump with wall-clock changes, but it
     * restarts from 00:00 whenever the activity is created again.
     */
    private long startedAt;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Whole seconds since startedAt. For example, 125 s gives 02 and 05, shown as 02:05.
            // At 6000 s the minutes field widens to 100.
            long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
            durationView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // Reschedules itself on the main looper each second until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /** Closes this screen when the page ends the call through the bridge. */
    private final BroadcastReceiver endReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_call);

        CallManager call = CallManager.get();
        Intent intent = getIntent();
        // Only call_uuid picks the source. With it present, a missing caller_name or caller_number
        // extra reads as null rather than falling back to CallManager.
        boolean hasExtras = intent.hasExtra("call_uuid");
        callUuid = hasExtras ? intent.getStringExtra("call_uuid") : call.getCallUuid();
        String callerName = hasExtras ? intent.getStringExtra("caller_name") : call.getCallerName();
        String callerNumber = hasExtras ? intent.getStringExtra("caller_number") : call.getCallerNumber();
        Log.e(TAG, "Active call shown: uuid=" + callUuid);

        // Same rule as IncomingCallActivity: the number takes the name's place, else "Unknown".
        String shownName = callerName != null && !callerName.isEmpty() ? callerName : (callerNumber == null ? "Unknown" : callerNumber);
        ((TextView) findViewById(R.id.callerName)).setText(shownName);
        ((TextView) findViewById(R.id.callerNumber)).setText(callerName != null && !callerName.isEmpty() && callerNumber != null ? callerNumber : "");

        // Set before the status is read, so the text below reflects IN_PROGRESS.
        call.setState(CallManager.State.IN_PROGRESS);
        // IN_PROGRESS becomes "in progress": it is lowercased and the underscore is turned into a
        // space.
        String status = call.getState().name().toLowerCase(Locale.US).replace('_', ' ');
        ((TextView) findViewById(R.id.callStatus)).setText(status);

        durationView = findViewById(R.id.callDuration);
        startedAt = SystemClock.elapsedRealtime();
        // Run once directly so 00:00 shows at once; that run schedules the next tick.
        tick.run();

        try {
            NotificationManagerCompat.from(this).notify(Constants.NOTIF_ID_FOREGROUND,
                    NotificationHelper.buildForegroundNotification(this, shownName, status));
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted
        }

        ImageView endBtn = findViewById(R.id.endCallButton);
        endBtn.setOnClickListener(v -> endCall());

        // This also receives this screen's own broadcast from endCall, so finish can run twice,
        // which has no further effect.
        LocalBroadcastManager.getInstance(this).registerReceiver(endReceiver, new IntentFilter(Constants.ACTION_CALL_ENDED));
    }

    private void endCall() {
        Log.e(TAG, "endCall() pressed for uuid=" + callUuid);
        // Without a MainActivity the page is not told, but the call still ends locally and the
        // screens still close.
        MainActivity ma = MainActivityHolder.get();
        if (ma != null)
            ma.evaluateJs("window.dispatchEvent(new CustomEvent('nativeEndCall',{detail:"
                    + JSONObject.quote(String.valueOf(callUuid)) + "}));");
        CallManager.get().end();
        // Closes the other call screens listening for it, such as the incoming screen.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.ACTION_CALL_ENDED));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick so it stops touching the destroyed screen's view.
        handler.removeCallbacks(tick);
        NotificationManagerCompat.from(this).cancel(Constants.NOTIF_ID_FOREGROUND);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(endReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
