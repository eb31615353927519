/*
 * Shows a lock-screen incoming-call screen built from the launch extras, and turns its two buttons
 * into an answer or a reject of the call. Each action first stores itself in PendingCallAction,
 * then tries to reach the page directly through the MainActivity instance held by
 * MainActivityHolder. Whichever path sends the JavaScript event clears the stored action, so
 * MainActivity's own pending check then finds nothing to send. Answering brings MainActivity
 * forward with auto_answer, schedules a delayed dispatch and opens ActiveCallActivity; declining
 * dispatches at once and ends the call through CallManager. A local CALL_ENDED broadcast closes
 * the screen, and the receiver registered in onCreate is unregistered in onDestroy.
 */
package com.sytadex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class IncomingCallActivity extends AppCompatActivity {
    private static final String TAG = "IncomingCallActivity";

    /**
     * Read from the launch intent in onCreate and passed on unchanged to MainActivity and
     * ActiveCallActivity; any of them may be null.
     */
    private String callUuid, callType, callerName, callerNumber;

    /**
     * Runs on a local com.sytadex.app.CALL_ENDED broadcast: it removes the incoming-call
     * notification and closes this screen, so the screen does not stay up after the call is over.
     */
    private final BroadcastReceiver endReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationHelper.cancelIncomingCall(IncomingCallActivity.this);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 27 the activity methods replace the window flags, which are the only way to
        // show over the lock screen and wake the display on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Added on every version, because the API 27 branch sets keep-screen-on nowhere else; on
        // older versions the flag is set twice, which changes nothing since flags are ORed.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_incoming_call);

        callUuid = getIntent().getStringExtra("call_uuid");
        callType = getIntent().getStringExtra("call_type");
        callerName = getIntent().getStringExtra("caller_name");
        callerNumber = getIntent().getStringExtra("caller_number");
        Log.e(TAG, "Incoming call shown: uuid=" + callUuid);

        TextView nameView = findViewById(R.id.callerName);
        TextView numView = findViewById(R.id.callerNumber);
        // Prefers a non-empty name, then the number, then "Unknown". For example, a null name with
        // number 555 shows 555 here and leaves the number line empty.
        nameView.setText(callerName != null && !callerName.isEmpty() ? callerName : (callerNumber == null ? "Unknown" : callerNumber));
        // The number gets its own line only when the name line shows a name, so it is never
        // printed twice.
        numView.setText(callerName != null && !callerName.isEmpty() && callerNumber != null ? callerNumber : "");

        ImageView answerBtn = findViewById(R.id.answerButton);
        ImageView declineBtn = findViewById(R.id.declineButton);

        answerBtn.setOnClickListener(v -> {
            // When this returns false the answer stops here; onRequestPermissionsResult calls
            // answerCall again once the microphone request comes back granted.
            if (!PermissionManager.ensureCallPermissions(this))
                return;
            answerCall();
        });

        declineBtn.setOnClickListener(v -> declineCall());

        // Registered with the local broadcast manager, so only broadcasts sent inside this process
        // close the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(endReceiver, new IntentFilter("com.sytadex.app.CALL_ENDED"));
    }

    private void answerCall() {
        NotificationHelper.cancelIncomingCall(this);
        Log.e(TAG, "answerCall() pressed for uuid=" + callUuid);

        // Save pending action as a fallback in case the WebView isn't ready
        PendingCallAction.set(PendingCallAction.ACTION_ANSWER, callUuid);

        // Bring MainActivity to front WITHOUT relaunching it
        Intent mainIntent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top of its task receives
        // this intent in onNewIntent instead of being created again.
        mainIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("call_uuid", callUuid);
        mainIntent.putExtra("call_type", callType);
        mainIntent.putExtra("caller_name", callerName);
        mainIntent.putExtra("caller_number", callerNumber);
        // auto_answer makes MainActivity.onNewIntent store ANSWER again for this uuid, which
        // restarts its 30 s expiry.
        mainIntent.putExtra("auto_answer", true);
        startActivity(mainIntent);

        // Attempt to dispatch event — may be null if process was killed
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Fires 1200 ms later on the main thread; if MainActivity has already sent and cleared
            // the answer by then, dispatchAnswerEvent finds nothing pending and sends nothing.
            dispatchAnswerEvent();
        }, 1200);

        // Open ActiveCallActivity
        Intent i = new Intent(this, ActiveCallActivity.class);
        i.putExtra("call_uuid", callUuid);
        i.putExtra("call_type", callType);
        i.putExtra("caller_name", callerName);
        i.putExtra("caller_number", callerNumber);
        startActivity(i);
        // This screen finishes only after both activities are started, so it is gone before the
        // call screen is used.
        finish();
    }

    /**
     * JSONObject.quote makes the uuid a valid JS string literal. String.valueOf turns a null uuid
     * into the text "null" instead of throwing. Sent only to a loaded page while the answer is still
     * pending, which it then clears, so MainActivity's pending path does not answer a second time.
     */
    private void dispatchAnswerEvent() {
        try {
            String js = "window.dispatchEvent(new CustomEvent('nativeAnswerCall',{detail:"
                    + JSONObject.quote(String.valueOf(callUuid)) + "}));";
            MainActivity ma = MainActivityHolder.get();
            // All three checks must hold. For example, if onNewIntent has already dispatched the
            // answer, getAction returns null and nothing is sent twice.
            if (ma != null && ma.isPageLoaded()
                    && PendingCallAction.ACTION_ANSWER.equals(PendingCallAction.getAction())
                    && String.valueOf(callUuid).equals(PendingCallAction.getCallUuid())) {
                ma.evaluateJs(js);
                PendingCallAction.clear();
                Log.e(TAG, "Dispatched nativeAnswerCall for uuid=" + callUuid);
            } else {
                Log.e(TAG, "Not dispatched here — PendingCallAction handles or handled it");
            }
        } catch (Exception e) {
            // On failure the stored ANSWER is left in place, for MainActivity to send on its next
            // check within the 30 s expiry.
            Log.e(TAG, "dispatchAnswerEvent failed: " + e.getMessage());
        }
    }

    private void declineCall() {
        NotificationHelper.cancelIncomingCall(this);
        Log.e(TAG, "declineCall() pressed for uuid=" + callUuid);

        // Save as a fallback for the reject
        PendingCallAction.set(PendingCallAction.ACTION_REJECT, callUuid);

        // Best-effort immediate dispatch, which clears the pending REJECT once sent. If it fails,
        // the pending REJECT is still stored for MainActivity to send later.
        try {
            String js = "window.dispatchEvent(new CustomEvent('nativeRejectCall',{detail:"
                    + JSONObject.quote(String.valueOf(callUuid)) + "}));";
            MainActivity ma = MainActivityHolder.get();
            // Unlike the answer path, this sends whenever an instance is held, without checking
            // whether the page has loaded.
            if (ma != null) {
                ma.evaluateJs(js);
                PendingCallAction.clear();
            }
        } catch (Exception ignored) {
        }
        // Runs whether or not the reject event reached the page, and before the screen closes.
        CallManager.get().end();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a microphone result that leaves the microphone granted resumes the answer; a denial
        // or another request code keeps the screen waiting for a button press.
        if (requestCode == Constants.REQ_PERM_MIC && PermissionManager.hasMicrophone(this))
            answerCall();
    }

    @Override
    protected void onDestroy() {
        // Guards the unregister so that a failure there cannot stop super.onDestroy from running.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(endReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
