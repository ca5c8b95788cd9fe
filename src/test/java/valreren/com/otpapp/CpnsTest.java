/*
 * Tests that push-enabled accounts are registered at and unregistered from the local CPNS server,
 * driving the app through its screens with AppHost and checking both the server's recorded
 * registrations and the app's SharedPreferences files. Most tests start from registered("123456")
 * and then add an account through AccountsTest.addByHand, ticking consent on the second privacy
 * page when that page is present. Pushes and token refreshes are produced by building the Firebase
 * listener services directly and calling their callbacks, after which AppHost.runServices starts
 * whatever services the app queued. Where the app works on background threads, AppHost.waitFor
 * keeps running the main looper until the server or the preferences reach the expected state.
 */
package valreren.com.otpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import valreren.com.otpapp.FCM.ValrerenFcmListenerService;
import valreren.com.otpapp.FCM.ValrerenInstanceIDListenerService;

import java.util.Map;

import unnamed.ServerConfig;

/**
 * Push registration and unregistration against the CPNS stand-in, and the server address page.
 */
public class CpnsTest extends AppTest {
    /**
     * One secret key used for every account added here; these tests check registration and
     * unregistration, not generated codes.
     */
    private static final String SECRET = "JBFHX9CSUMMI2IFV";

    /** A push account added by hand, consent given on the second privacy page. */
    private MainActivity withPushAccount(String name, String userUuid, String tenantId) {
        // The passcode is set and the first privacy page passed, so the accounts page is showing
        // before the account is added.
        MainActivity activity = registered("123456");
        addPushAccount(activity, name, userUuid, tenantId);
        return activity;
    }

    /**
     * Static and separate from withPushAccount so a test can add a further account to an activity
     * that already has one, or add one after stopping the server.
     */
    private static void addPushAccount(MainActivity activity, String name, String userUuid, String tenantId) {
        AccountsTest.addByHand(activity, "Work", name, "Valreren", SECRET, userUuid, tenantId);
        // findViewById returns null when the second privacy page isn't in the view tree, so a call
        // made while that page isn't shown skips the consent click and Continue.
        if (activity.findViewById(R.id.second_privacy_fragment_checkbox_1) != null) {
            activity.findViewById(R.id.second_privacy_fragment_checkbox_1).performClick();
            AppHost.tap(activity, "Continue");
        }
    }

    /** Firebase delivers a push (the host's part). */
    static void deliver(Map<String, String> pushData) {
        // A fresh service is built for each delivery and its callback is called directly instead
        // of going through Firebase; runServices then starts any service the handler queued and
        // waits for intent services to stop themselves.
        Robolectric.buildService(ValrerenFcmListenerService.class).create().get().onMessageReceived(message(pushData));
        AppHost.runServices();
    }

    static RemoteMessage message(Map<String, String> pushData) {
        Bundle bundle = new Bundle();
        // A sender id is set, as Firebase messages carry one; each push field is then copied into
        // the same bundle as a string entry.
        bundle.putString("from", "123456789012");
        for (Map.Entry<String, String> entry : pushData.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void aPushAccountIsRegisteredAtCpns() {
        MainActivity activity = withPushAccount("carol", "uuid-1", "tenant-1");
        // The registration is checked from both sides: the server holds the user's UUID, the token
        // from ShadowFirebaseInstanceId, the app's hardware id and default API key, while the app
        // keeps a name-to-token and a token-to-name mapping, a hardware id entry and an enrollment
        // flag.
        Map<String, String> registration = cpns.registration("tenant-1", "carol");
        assertEquals("uuid-1", registration.get("UserUUID"));
        assertEquals("device-token-1", registration.get("DeviceToken"));
        assertEquals(OTPApplication.hardwareId, registration.get("HwId"));
        assertEquals(OTPApplication.defaultApiKey, registration.get("APIKey"));
        assertEquals("device-token-1", app.getPreferences("USER_ID_TOKEN_UPDATED").getString("carol", ""));
        assertEquals("carol", app.getPreferences("TOKEN_UPDATED").getString("device-token-1", ""));
        assertTrue(app.getPreferences("HARDWARE_ID_UPDATED").contains("carol"));
        assertTrue(app.getPreferences("ENROLLMENT_STATUS").getBoolean("carol", false));
        assertTrue(AppHost.shows(activity, "Accounts"));
        // The push icon is identified by the drawable resource it was created from, which is how
        // the enrolled state shows in the row.
        ImageView pushIcon = AccountsTest.row(activity, "carol").findViewById(R.id.account_push_enable_icon);
        assertEquals(R.mipmap.push_blue, shadowOf(pushIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFailedRegistrationReachesTheUser() {
        MainActivity activity = registered("123456");
        // Stopping the server before the account is added makes its registration fail; reading the
        // flag with a default of true proves the app actually wrote false rather than leaving the
        // key out.
        cpns.stop();
        addPushAccount(activity, "carol", "uuid-1", "tenant-1");
        assertEquals(activity.getString(R.string.register_failed_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(app.getPreferences("ENROLLMENT_STATUS").getBoolean("carol", true));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A null active network makes the device look offline, so the second account's
        // registration is expected to be refused with the no-network message.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AccountsTest.addByHand(activity, "Work", "dan", "Valreren", SECRET, "uuid-2", "tenant-1");
        assertEquals(activity.getString(R.string.no_network_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deletingAPushAccountUnregistersIt() {
        MainActivity activity = withPushAccount("carol", "uuid-1", "tenant-1");
        // A second account, erin, is added so that after carol is deleted there is still a push
        // account for the offline part below.
        withPushAccountToo(activity);
        AccountsTest.swipe(AccountsTest.row(activity, "carol"));
        AppHost.tap(AccountsTest.row(activity, "carol"), "Delete");
        // Deletion unregisters in the background, so the test polls until the server has dropped
        // carol instead of asserting right after the tap.
        AppHost.waitFor(() -> cpns.registration("tenant-1", "carol") == null);
        // the unregister thread clears the user's entries, USERUUID_PREF_UPDATED last
        AppHost.waitFor(() -> !app.getPreferences("USERUUID_PREF_UPDATED").contains("carol"));
        assertFalse(app.getPreferences("USER_ID_TOKEN_UPDATED").contains("carol"));

        // With the server stopped, unregistering erin cannot reach it, and the test waits until
        // erin is recorded under TO_DELETE_UPDATED instead.
        cpns.stop();
        AccountsTest.swipe(AccountsTest.row(activity, "erin"));
        AppHost.tap(AccountsTest.row(activity, "erin"), "Delete");
        AppHost.waitFor(() -> app.getPreferences("TO_DELETE_UPDATED").contains("erin"));
    }

    private void withPushAccountToo(MainActivity activity) {
        addPushAccount(activity, "erin", "uuid-5", "tenant-1");
        // Checking the registration here means any registration missing later comes from the
        // action under test, not from a failed add.
        assertNotNull(cpns.registration("tenant-1", "erin"));
    }

    @Test
    public void clearDataUnregistersEveryPushAccount() {
        MainActivity activity = withPushAccount("carol", "uuid-1", "tenant-1");
        withPushAccountToo(activity);
        // Tab index 2 shows the settings page with Clear data; idling lets the tab switch finish
        // before the tap looks for the text.
        activity.tabLayout.getTabAt(2).select();
        AppHost.idle();
        AppHost.tap(activity, activity.getString(R.string.settings_clear_data));
        AppHost.tap(activity, activity.getString(R.string.reset_alert_pos_button));
        // One wait covers both accounts because clearing data unregisters them in the background;
        // afterwards no account remains, isRegistered is false and the first-start passcode screen
        // shows again.
        AppHost.waitFor(() -> cpns.registration("tenant-1", "carol") == null && cpns.registration("tenant-1", "erin") == null);
        assertTrue(app.getPreferences("ACC_PREF_UPDATED").getAll().isEmpty());
        assertFalse(app.getPreferences("default").getBoolean("isRegistered", true));
        assertTrue(AppHost.shows(activity, "Set up passcode"));
    }

    @Test
    public void aPushForAnUnknownUserUnregistersIt() {
        withPushAccount("carol", "uuid-1", "tenant-1");
        // The push is created while carol is still known to the server, then carol's entry is
        // removed from the app so the push arrives for a user the app no longer has.
        Map<String, String> push = cpns.createSignInRequest("tenant-1", "carol", "Sign in?", "Oslo", 60);
        app.getPreferences("ACC_PREF_UPDATED").edit().remove("carol").commit();
        deliver(push);
        AppHost.waitFor(() -> cpns.registration("tenant-1", "carol") == null);
        // Every log line is scanned so the unregister path is shown not to write the API key or
        // the device token to the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(OTPApplication.defaultApiKey) || item.msg.contains("device-token-1"));
        }
    }

    @Test
    public void withoutPlayServicesAPushAccountIsKeptUnregistered() {
        // Set before the activity starts so the app sees Google Play services as unavailable from
        // its start; the account is still listed but never reaches the server.
        ShadowPlayServices.result = ConnectionResult.SERVICE_INVALID;
        MainActivity activity = withPushAccount("carol", "uuid-1", "tenant-1");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_fragment) instanceof AccountListFragment);
        assertNotNull(AccountsTest.row(activity, "carol"));
        assertNull(cpns.registration("tenant-1", "carol"));
    }

    @Test
    public void aNewTokenReRegistersThePushAccounts() {
        withPushAccount("carol", "uuid-1", "tenant-1");
        // The shadow hands out the new token from now on and onTokenRefresh is called by hand;
        // both the server's registration and the app's stored token for carol must follow it.
        ShadowFirebaseInstanceId.token = "device-token-2";
        Robolectric.buildService(ValrerenInstanceIDListenerService.class).create().get().onTokenRefresh();
        AppHost.runServices();
        assertEquals("device-token-2", cpns.registration("tenant-1", "carol").get("DeviceToken"));
        assertEquals("device-token-2", app.getPreferences("USER_ID_TOKEN_UPDATED").getString("carol", ""));
    }

    @Test
    public void theServerAddressPage() throws Exception {
        MainActivity activity = registered("123456");
        activity.tabLayout.getTabAt(2).select();
        AppHost.idle();
        AppHost.tap(activity, activity.getString(R.string.settings_server_address));
        assertEquals("Disabled", ((android.widget.TextView) activity.findViewById(R.id.change_url_fragment_sign_in_request_time_text)).getText().toString());
        EditText url = activity.findViewById(R.id.change_url_fragment_url_edit_text);
        View page = activity.findViewById(R.id.onTopMainLayOut);
        // The address field must be hidden before each of the eight taps and shown after the last
        // one.
        for (int tap = 0; tap < 8; tap++) {
            assertEquals(View.GONE, url.getVisibility());
            long now = SystemClock.uptimeMillis();
            // Each tap is a raw ACTION_DOWN and ACTION_UP pair sent to the page's
            // dispatchTouchEvent, 5 pixels in from its left and bottom edges, so the page's own
            // touch handling counts it.
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, page.getHeight() - 5, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, page.getHeight() - 5, 0));
        }
        assertEquals(View.VISIBLE, url.getVisibility());
        // The three spaces between a and b are gone from the field's text, so the field strips
        // spaces as text is set.
        url.setText("http://a   b");
        assertEquals("http://ab", url.getText().toString());

        // The server is restarted as a new instance and its address typed into the field; leaving
        // the page with Back saves it to URL_UPDATED.
        cpns.stop();
        cpns = new cpns.CpnsServer();
        cpns.start();
        url.setText(cpns.baseUrl());
        AppHost.tap(activity, activity.getString(R.string.top_bar_back));
        assertEquals(cpns.baseUrl(), app.getPreferences("URL_UPDATED").getString("url", ""));
        // submitUrl is blanked before onCreate so the assertion shows that start-up rebuilds it
        // from the saved address plus /SubmitRequest.
        ServerConfig.submitUrl = "";
        app.onCreate();
        assertEquals(cpns.baseUrl() + "/SubmitRequest", ServerConfig.submitUrl);
        activity.tabLayout.getTabAt(0).select();
        AppHost.idle();
        addPushAccount(activity, "carol", "uuid-1", "tenant-1");
        assertNotNull(cpns.registration("tenant-1", "carol"));

        activity.tabLayout.getTabAt(2).select();
        AppHost.idle();
        AppHost.tap(activity, activity.getString(R.string.settings_server_address));
        // Reset brings back the built-in address, seen in submitUrl and, after the invalid entry
        // below is refused, in the saved preference.
        AppHost.tap(activity, "Reset");
        assertEquals("https://otp.server.example:8443/SubmitRequest", ServerConfig.submitUrl);
        ((EditText) activity.findViewById(R.id.change_url_fragment_url_edit_text)).setText("not an address");
        // Tapping the remember-sign-in-requests option with an invalid address shows a toast and
        // keeps the saved address, yet the Remember sign-in page still opens.
        AppHost.tap(activity, activity.getString(R.string.change_url_remember_sign_in_requests));
        assertEquals("Not a Valid URL", ShadowToast.getTextOfLatestToast());
        assertEquals("https://otp.server.example:8443", app.getPreferences("URL_UPDATED").getString("url", ""));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_fragment) instanceof RememberSignInFragment);
    }
}
