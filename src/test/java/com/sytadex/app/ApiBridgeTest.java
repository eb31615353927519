/*
 * Exercises ApiBridge's page-facing methods against the app's real collaborators under
 * Robolectric. It covers FCM token registration with a portal served over HTTPS by MockWebServer,
 * session storage and its clearing at logout, and contacts read from an in-memory provider. It
 * also covers outgoing and ended calls through CallManager and the permission-result event. Each
 * test starts from AppTestBase's reset state and gets the bridge from a started MainActivity's
 * WebView.
 */
package com.sytadex.app;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApiBridgeTest extends AppTestBase {

    @Test
    public void savedSessionRegistersTheFcmTokenWithThePortal() throws Exception {
        // The portal's name points at this machine through the hosts file in src/test/resources.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("portal.example").build();
        // Builds an empty PKCS12 store holding one entry, the test certificate. The system
        // properties below make it the JVM's default trust store, so the app's HTTPS client
        // accepts MockWebServer's certificate for portal.example.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("portal", certificate.certificate());
        File trustFile = File.createTempFile("portal-trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            // The same password is given below as trustStorePassword so the store can be opened
            // again.
            trust.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        try (MockWebServer portal = new MockWebServer()) {
            // Serves TLS with the held certificate; false means the server does not act as a
            // tunnel proxy.
            portal.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            portal.enqueue(new MockResponse().setBody("{\"ok\":true}"));
            // Listens on 443, the default https port for the portal name. The one queued response
            // answers the single request this test expects.
            portal.start(443);
            ApiBridge bridge = bridge(startMain());
            idle(0);
            // startMain already fetched an FCM token, but with no API token stored nothing may be
            // posted within one second.
            assertNull("no request without an API token", portal.takeRequest(1, TimeUnit.SECONDS));

            // The session has to be stored first; only then does requestFcmToken lead to a
            // registration POST.
            bridge.saveAuth("tok", 7);
            bridge.requestFcmToken();
            idle(0);
            RecordedRequest request = portal.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("/api/notifications/register-token.php", request.getPath());
            assertEquals("Bearer tok", request.getHeader("Authorization"));
            // The body must carry the same non-empty FCM token and device id that SecureStorage
            // holds.
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            assertEquals(SecureStorage.getFcmToken(), body.getString("fcm_token"));
            assertFalse(body.getString("fcm_token").isEmpty());
            assertEquals(SecureStorage.getDeviceId(), body.getString("device_id"));

            // After logout a new token from the push service is not sent either.
            bridge.logout();
            // A fresh service gets a new token after logout, and the portal must see no request
            // for it.
            Robolectric.setupService(FirebaseCallMessagingService.class).onNewToken("next");
            assertNull(portal.takeRequest(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void logoutClearsTheSessionSoNoPageFinishRestoresIt() {
        MainActivity main = startMain();
        bridge(main).saveAuth("tok", 7);
        assertEquals(7, SecureStorage.getUserId());
        bridge(main).logout();
        assertEquals("", SecureStorage.getToken());
        // Simulates the portal page finishing its load. The injected script must hand back empty
        // saved values, so the cleared session is not restored.
        web(main).getWebViewClient().onPageFinished(webView(main), "https://portal.example/");
        String js = web(main).getLastEvaluatedJavascript();
        assertTrue(js.contains("var savedToken = \"\";"));
        assertTrue(js.contains("var savedUserId = \"\";"));
    }

    /** The contacts provider's phone rows, in memory. */
    public static class PhonesProvider extends ContentProvider {
        /**
         * An in-memory database (create with null) holding only the three columns the test rows
         * fill.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phones (display_name TEXT, data1 TEXT, starred INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Runs whatever projection, selection and order the caller sends against the single
            // table. The URI is ignored.
            return db.query("phones", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the new row id appended to the URI, as a provider insert does.
            return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Phone.DISPLAY_NAME, NUMBER and STARRED are the provider column names display_name, data1 and
     * starred, matching the table.
     */
    private void addPhone(String name, String number, int starred) {
        ContentValues row = new ContentValues();
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        row.put(Phone.STARRED, starred);
        app.getContentResolver().insert(Phone.CONTENT_URI, row);
    }

    @Test
    public void contactsAreMergedByNumberInNameOrderAndOnlyWithPermission() throws Exception {
        // Registers the fake under the contacts authority, so the app's queries on
        // Phone.CONTENT_URI reach it.
        Robolectric.setupContentProvider(PhonesProvider.class, ContactsContract.AUTHORITY);
        addPhone("Zoe", "555-0100-77", 0);
        // The blank name and Bob's number normalize to the same digits. The test expects only
        // Bob's entry, marked as a favourite.
        addPhone(" ", "+1 (555) 010-2000", 0);
        addPhone("Bob", "+15550102000", 1);
        addPhone("Al", "12-34-56", 0);
        // An over-long number; the expected entry keeps the plus and only the first 15 digits,
        // +155501020001234.
        addPhone("Cat", "+1555010200012345678", 0);
        MainActivity main = startMain();
        // Without READ_CONTACTS the result is an empty array even with a limit of 10.
        assertEquals("[]", bridge(main).getContacts(10));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Limit 0 returns every merged entry, three here. Al's short number is absent, the entries
        // are in name order, and Zoe's dashes are stripped.
        JSONArray contacts = new JSONArray(bridge(main).getContacts(0));
        assertEquals(3, contacts.length());
        assertEquals("{\"name\":\"Bob\",\"phone\":\"+15550102000\",\"is_favorite\":1}", contacts.getString(0));
        assertEquals("{\"name\":\"Cat\",\"phone\":\"+155501020001234\",\"is_favorite\":0}", contacts.getString(1));
        assertEquals("{\"name\":\"Zoe\",\"phone\":\"555010077\",\"is_favorite\":0}", contacts.getString(2));
        // Limit 1 cuts the merged list to its first entry.
        assertEquals(1, new JSONArray(bridge(main).getContacts(1)).length());
        // Only a leading plus survives; later plus signs and spaces go. A string with no digits
        // gives an empty result.
        assertEquals("+12345678", ContactManager.normalizePhone(" +12+34 5678 "));
        assertEquals("", ContactManager.normalizePhone("ext."));
    }

    @Test
    public void pageCallsReachCallManagerAndTheCallScreens() throws Exception {
        MainActivity main = startMain();
        ApiBridge bridge = bridge(main);
        // Id 42 and the number are kept, but no name is given, so name reads as JSON null.
        bridge.startOutgoingCall("out-1", 42, "video", "+1555");
        JSONObject state = new JSONObject(bridge.getCallState());
        assertEquals("outgoing", state.getString("direction"));
        assertEquals("initiated", state.getString("state"));
        assertEquals(42, state.getLong("id"));
        assertTrue(state.isNull("name"));

        android.os.Bundle push = new android.os.Bundle();
        push.putString("type", "incoming_call");
        push.putString("call_uuid", "in-1");
        // The incoming push arrives while the outgoing call is active, so it is skipped and
        // CallManager keeps out-1.
        Robolectric.setupService(FirebaseCallMessagingService.class).onMessageReceived(new RemoteMessage(push));
        assertEquals("out-1", CallManager.get().getCallUuid());

        // Opened so that bridge.endCall's ACTION_CALL_ENDED broadcast can be seen closing it. idle
        // lets the local broadcast reach it on the main looper.
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        bridge.endCall();
        idle(0);
        assertTrue(incoming.isFinishing());
        state = new JSONObject(bridge.getCallState());
        assertEquals("ended", state.getString("state"));
        // After end, the state reads ended and the uuid is cleared to null.
        assertTrue(state.isNull("uuid"));
    }

    @Test
    public void microphoneResultReachesThePage() {
        MainActivity main = startMain();
        // A granted mic result; the page must get exactly the nativePermissionResult event with
        // detail true.
        main.onRequestPermissionsResult(Constants.REQ_PERM_MIC, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertEquals("window.dispatchEvent(new CustomEvent('nativePermissionResult',{detail:true}));",
                web(main).getLastEvaluatedJavascript());
    }
}
