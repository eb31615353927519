/*
 * Drives the call flow under Robolectric. It covers FCM pushes into FirebaseCallMessagingService,
 * the incoming screen's caller display and its Answer and Decline buttons, the active call screen,
 * and the ACTION_CALL_ENDED broadcast. Assertions read the posted notifications, the activities
 * each screen started, PendingCallAction, CallManager, and the last JavaScript evaluated in
 * MainActivity's WebView.
 */
package com.sytadex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallScreensTest extends AppTestBase {

    /**
     * After the fixed from and message id, arguments are read as key and value pairs, so an even
     * count is expected.
     */
    private static RemoteMessage push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        bundle.putString("google.message_id", "0:1");
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    private static RemoteMessage call(String uuid, String name) {
        return push("type", "incoming_call", "call_uuid", uuid, "call_type", "audio",
                "caller_name", name, "caller_number", "+15550100");
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Extras in the shape both call screens read.
     */
    private static Intent callIntent(String uuid, String name, String number) {
        return new Intent().putExtra("call_uuid", uuid).putExtra("call_type", "audio")
                .putExtra("caller_name", name).putExtra("caller_number", number);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void incomingCallPushRingsOnceAndOtherPushesBecomeSystemNotifications() {
        FirebaseCallMessagingService service = Robolectric.setupService(FirebaseCallMessagingService.class);
        // A valid incoming call sets CallManager ringing with the caller's name and leaves a
        // pending show action.
        service.onMessageReceived(call("push-1", "Ann"));
        assertEquals(CallManager.State.RINGING, CallManager.get().getState());
        assertEquals("Ann", CallManager.get().getCallerName());
        assertEquals(PendingCallAction.ACTION_SHOW, PendingCallAction.getAction());
        Notification ring = notifications().getNotification(Constants.NOTIF_ID_INCOMING_CALL);
        // The full-screen intent must target IncomingCallActivity and carry the call's uuid and
        // number.
        Intent screen = shadowOf(ring.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("push-1", screen.getStringExtra("call_uuid"));
        assertEquals("+15550100", screen.getStringExtra("caller_number"));
        // No log line from the service may contain the caller's name or number.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FcmCallService"))
            assertFalse(log.msg, log.msg.contains("Ann") || log.msg.contains("+15550100"));

        // A call while one rings, the same call again within 30 s, and one without uuid post nothing.
        app.getSystemService(NotificationManager.class).cancelAll();
        service.onMessageReceived(call("push-2", "Bob"));
        // Ending here keeps the next push from being skipped as busy, so push-1 is skipped only as
        // a repeat within 30 s.
        CallManager.get().end();
        service.onMessageReceived(call("push-1", "Ann"));
        service.onMessageReceived(push("type", "incoming_call", "caller_name", "Cy"));
        service.onMessageReceived(push("type", "incoming_call", "call_uuid", ""));
        // A push with no type also posts nothing.
        service.onMessageReceived(push("title", "No type"));
        assertEquals(0, notifications().size());
        // None of the skipped pushes replaced the pending call, which is still the first push-1.
        assertEquals("push-1", PendingCallAction.getCallUuid());

        // Any other type becomes a notification on the system channel, titled SytaDex, with the
        // push body as its text.
        service.onMessageReceived(push("type", "missed_call", "body", "You missed a call"));
        Notification system = notifications().getAllNotifications().get(0);
        assertEquals(Constants.CHANNEL_SYSTEM, system.getChannelId());
        assertEquals("SytaDex", shadowOf(system).getContentTitle());
        assertEquals("You missed a call", shadowOf(system).getContentText());

        service.onNewToken("new-token");
        assertEquals("new-token", SecureStorage.getFcmToken());
    }

    @Test
    public void incomingScreenShowsNameOrNumberOrUnknown() {
        // With a name, the name is the title and the number goes underneath.
        Activity named = Robolectric.buildActivity(IncomingCallActivity.class, callIntent("c1", "Ann", "+1555")).setup().get();
        assertEquals("Ann", text(named, R.id.callerName));
        assertEquals("+1555", text(named, R.id.callerNumber));
        // With an empty name, the number takes the title and the second line stays empty.
        Activity numberOnly = Robolectric.buildActivity(IncomingCallActivity.class, callIntent("c1", "", "+1555")).setup().get();
        assertEquals("+1555", text(numberOnly, R.id.callerName));
        assertEquals("", text(numberOnly, R.id.callerNumber));
        Activity unknown = Robolectric.buildActivity(IncomingCallActivity.class, callIntent("c1", null, null)).setup().get();
        assertEquals("Unknown", text(unknown, R.id.callerName));
    }

    @Test
    public void answerAfterPermissionsBringsMainAndOpensActiveCall() {
        // CallManager must hold the call the screen answers.
        CallManager.get().setIncoming("c2", "audio", "Ann", "+1555");
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, callIntent("c2", "Ann", "+1555")).setup().get();
        // Answering without the microphone permission asks for it first, under request code 2003.
        screen.findViewById(R.id.answerButton).performClick();
        assertEquals(2003, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Drops anything started so far, so only activities started after the grant are read.
        shadowOf(screen).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Result 0 is PERMISSION_GRANTED; granting resumes the answer.
        screen.onRequestPermissionsResult(2003, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        // Started last, so read first.
        Intent active = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActiveCallActivity.class.getName(), active.getComponent().getClassName());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity gets the auto_answer flag and the uuid, and the answer is also kept pending
        // for the page.
        assertTrue(main.getBooleanExtra("auto_answer", false));
        assertEquals("c2", main.getStringExtra("call_uuid"));
        assertEquals(PendingCallAction.ACTION_ANSWER, PendingCallAction.getAction());
        assertTrue(screen.isFinishing());

        // Opens the active screen with the exact intent the answer produced.
        ActiveCallActivity call = Robolectric.buildActivity(ActiveCallActivity.class, active).setup().get();
        assertEquals("Ann", text(call, R.id.callerName));
        assertEquals("+1555", text(call, R.id.callerNumber));
        assertEquals("in progress", text(call, R.id.callStatus));
        assertEquals(CallManager.State.IN_PROGRESS, CallManager.get().getState());
        assertEquals("00:00", text(call, R.id.callDuration));
        // Two seconds of looper time run two ticks, so 00:00 becomes 00:02.
        idle(2000);
        assertEquals("00:02", text(call, R.id.callDuration));
        Notification ongoing = notifications().getNotification(Constants.NOTIF_ID_FOREGROUND);
        assertEquals("Ann", shadowOf(ongoing).getContentTitle());
        // No ringtone, vibration or heads-up from the calls channel during the call.
        assertTrue(ongoing.suppressAlertingDueToGrouping());
    }

    @Test
    public void answerWhileMainIsOpenReachesThePageOnce() {
        // A controller is kept so a new intent can be delivered to the running activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        web(main).getWebViewClient().onPageFinished(webView(main), "https://portal.example/");
        // All permissions are granted so no request interrupts the answer.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        CallManager.get().setIncoming("c6", "audio", "Ann", "+1555");
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, callIntent("c6", "Ann", "+1555")).setup().get();
        screen.findViewById(R.id.answerButton).performClick();
        // Discards the ActiveCallActivity intent, which comes first.
        shadowOf(screen).getNextStartedActivity();

        // MainActivity gets the auto_answer intent and hands the answer on when the page is ready.
        controller.newIntent(shadowOf(screen).getNextStartedActivity());
        // The page reports it is ready, and the answer is dispatched within 300 ms.
        web(main).getLastEvaluatedJavascriptCallback().onReceiveValue("\"yes\"");
        idle(300);
        assertTrue(web(main).getLastEvaluatedJavascript().contains("'nativeAnswerCall',{detail:\"c6\"}"));
        // A second page load only re-injects the globals, so the answer reaches the page once.
        web(main).getWebViewClient().onPageFinished(webView(main), "https://portal.example/");
        idle(900);
        assertTrue(web(main).getLastEvaluatedJavascript().contains("SYTADEX_NATIVE"));
    }

    @Test
    public void declineRecordsRejectTellsThePageAndEndsTheCall() {
        // Without MainActivity the reject is kept for it.
        MainActivityHolder.clear();
        CallManager.get().setIncoming("c3", "audio", "Ann", "+1555");
        Activity first = Robolectric.buildActivity(IncomingCallActivity.class, callIntent("c3", "Ann", "+1555")).setup().get();
        first.findViewById(R.id.declineButton).performClick();
        assertEquals(PendingCallAction.ACTION_REJECT, PendingCallAction.getAction());
        assertFalse(CallManager.get().isActive());
        assertTrue(first.isFinishing());

        // With it the page is told at once.
        MainActivity main = startMain();
        Activity screen = Robolectric.buildActivity(IncomingCallActivity.class, callIntent("c3", "Ann", "+1555")).setup().get();
        screen.findViewById(R.id.declineButton).performClick();
        assertTrue(web(main).getLastEvaluatedJavascript().contains("'nativeRejectCall',{detail:\"c3\"}"));
    }

    @Test
    public void endCallTellsThePageEndsTheCallAndClosesTheScreens() {
        MainActivity main = startMain();
        // Gives CallManager a current call, which the screen below falls back to when opened with
        // an empty intent.
        CallManager.get().setIncoming("c4", "video", "Ann", "+1555");
        // Reopened from the ongoing notification: no extras, the current call is shown.
        ActivityController<ActiveCallActivity> controller = Robolectric.buildActivity(ActiveCallActivity.class, new Intent()).setup();
        ActiveCallActivity call = controller.get();
        assertEquals("Ann", text(call, R.id.callerName));
        Activity incoming = Robolectric.buildActivity(IncomingCallActivity.class, callIntent("c4", "Ann", "+1555")).setup().get();

        call.findViewById(R.id.endCallButton).performClick();
        // The uuid reaches the page as a quoted JSON string.
        assertTrue(web(main).getLastEvaluatedJavascript().contains("'nativeEndCall',{detail:\"c4\"}"));
        assertFalse(CallManager.get().isActive());
        assertTrue(call.isFinishing());
        // Lets the local broadcast reach the incoming screen.
        idle(0);
        assertTrue(incoming.isFinishing());
        // Destroying the active screen cancels the ongoing notification.
        controller.destroy();
        assertNull(notifications().getNotification(Constants.NOTIF_ID_FOREGROUND));
    }

    @Test
    public void callEndedBroadcastClosesTheActiveCallScreen() {
        ActiveCallActivity call = Robolectric.buildActivity(ActiveCallActivity.class, callIntent("c5", "Ann", "+1555")).setup().get();
        // A broadcast from elsewhere, as the bridge sends when the page ends the call, closes the
        // screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.ACTION_CALL_ENDED));
        idle(0);
        assertTrue(call.isFinishing());
    }
}
