package valreren.com.otpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import valreren.com.otpapp.DataModel.CPNSNotification;
import valreren.com.otpapp.FCM.NotificationInBackgroundIntentServiceDeny;
import valreren.com.otpapp.FCM.ValrerenFcmListenerService;
import valreren.com.totplib.OtpSourceException;
import valreren.com.totplib.TotpGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import unnamed.ContextTimeSource;

/**
 * Push sign-in requests from the CPNS stand-in, answered from the notification or in the app, and
 * their history.
 */
public class SignInRequestTest extends AppTest {
    private static final String SECRET = "JBFHX9CSUMMI2IFV";

    /** Signed in with carol's push account registered at CPNS; history kept when asked. */
    private MainActivity withPushAccount(boolean rememberRequests) {
        // Written and reloaded before signing in, so the app decides whether to keep history from
        // this value.
        app.getPreferences("default").edit().putBoolean("isRememberSignInRequests", rememberRequests).commit();
        app.reloadPreferences();
        MainActivity activity = registered("123456");
        AccountsTest.addByHand(activity, "Work", "carol", "Valreren", SECRET, "uuid-1", "tenant-1");
        activity.findViewById(R.id.second_privacy_fragment_checkbox_1).performClick();
        AppHost.tap(activity, "Continue");
        // By the time the privacy step is continued, the account must already be registered with
        // CPNS, otherwise requests could not reach it.
        assertNotNull(cpns.registration("tenant-1", "carol"));
        return activity;
    }

    private Map<String, String> request(int expiresInSeconds) {
        // Every request targets the same tenant and account, with a fixed message and location; a
        // negative expiry gives a request that is already expired.
        return cpns.createSignInRequest("tenant-1", "carol", "Sign in to Mail?", "Oslo", expiresInSeconds);
    }

    private String currentCode() throws OtpSourceException {
        // Uses the same 30-second step, secret and app time source as the app, so a code taken
        // just before approving should match the one sent to CPNS.
        return new TotpGenerator(30, new ContextTimeSource(app)).generateOtp(SECRET);
    }

    private List<Notification> shownNotifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification latestNotification() {
        List<Notification> shown = shownNotifications();
        return shown.get(shown.size() - 1);
    }

    private static void fire(PendingIntent pendingIntent) {
        // Starts the intent saved inside the pending intent, which is what firing a notification
        // button or tap amounts to here.
        AppHost.start(shadowOf(pendingIntent).getSavedIntent());
    }

    private static int historyStatus(String transactionId) {
        // Searches the history by transaction id; a request that was not recorded fails the test
        // instead of returning a status.
        for (CPNSNotification entry : CPNSNotification.getNotificationList()) {
            if (entry.getTransactionID().equals(transactionId)) {
                return entry.getStatus();
            }
        }
        throw new AssertionError("not in the history");
    }

    @Test
    public void inTheBackgroundARequestIsANotificationWithApproveAndDeny() throws OtpSourceException {
        withPushAccount(true);
        // Stopping `main` puts the app in the background, where requests become notifications
        // instead of dialogs.
        main.pause().stop();
        Map<String, String> first = request(60);
        CpnsTest.deliver(first);
        Notification notification = shownNotifications().get(0);
        assertEquals("Sign in to Mail?", shadowOf(notification).getContentText().toString());
        assertEquals(app.getString(R.string.notification_content_title), shadowOf(notification).getContentTitle().toString());
        assertEquals("Approve", notification.actions[0].title.toString());
        assertEquals("Deny", notification.actions[1].title.toString());
        // The code is taken before approving, so both fall in the same 30-second window unless a
        // boundary is crossed between them.
        String code = currentCode();
        fire(notification.actions[0].actionIntent);
        AppHost.waitFor(() -> cpns.result(first.get("transactionid")) != null);
        assertEquals(code, cpns.result(first.get("transactionid")));
        // An approved request is kept in history with status 1, and a denied one with -1.
        assertEquals(1, historyStatus(first.get("transactionid")));

        Map<String, String> second = request(60);
        CpnsTest.deliver(second);
        fire(latestNotification().actions[1].actionIntent);
        AppHost.waitFor(() -> cpns.result(second.get("transactionid")) != null);
        assertEquals("Denied", cpns.result(second.get("transactionid")));
        assertEquals(-1, historyStatus(second.get("transactionid")));

        CpnsTest.deliver(request(60));
        // Only the third request is still pending, so answered requests have left the queue.
        assertEquals(1, OTPApplication.pendingNotifications.size());
        // Dismissing the notification fires its delete intent, which empties both pending lists.
        fire(latestNotification().deleteIntent);
        assertTrue(OTPApplication.pendingNotifications.isEmpty());
        assertTrue(OTPApplication.pendingNotificationItems.isEmpty());
    }

    @Test
    public void inFrontRequestsAreShownInTheAppOneAfterTheOther() throws OtpSourceException {
        MainActivity activity = withPushAccount(false);
        // The request expired five seconds ago, so no dialog is shown for it.
        CpnsTest.deliver(request(-5));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Map<String, String> first = request(60);
        Map<String, String> second = request(60);
        CpnsTest.deliver(first);
        CpnsTest.deliver(second);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals("Approve", shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        String code = currentCode();
        AppHost.tap(activity, "Approve");
        AppHost.waitFor(() -> cpns.result(first.get("transactionid")) != null);
        assertEquals(code, cpns.result(first.get("transactionid")));

        // Once the first request is approved, the dialog for the second is showing, so queued
        // requests are shown one at a time.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AppHost.tap(activity, "Deny");
        AppHost.waitFor(() -> cpns.result(second.get("transactionid")) != null);
        assertEquals("Denied", cpns.result(second.get("transactionid")));
        // With the queue empty, the flag for the queue-handling service is off again.
        assertFalse(OTPApplication.queueServiceRunning);
    }

    @Test
    public void requestsArrivingTogetherAreBothQueued() throws InterruptedException {
        withPushAccount(false);
        Map<String, String> first = request(60);
        Map<String, String> second = request(60);
        ValrerenFcmListenerService service = Robolectric.buildService(ValrerenFcmListenerService.class).create().get();
        // Both messages arrive from a thread other than the main one, as Firebase calls its
        // listener; joining and then idling lets any work posted to the main looper run.
        Thread firebase = new Thread(() -> {
            service.onMessageReceived(CpnsTest.message(first));
            service.onMessageReceived(CpnsTest.message(second));
        });
        firebase.start();
        firebase.join();
        AppHost.idle();
        // Both requests are queued in their order of arrival, and neither is lost.
        assertEquals(first.get("transactionid"), OTPApplication.pendingNotifications.get(0).getTransactionID());
        assertEquals(second.get("transactionid"), OTPApplication.pendingNotifications.get(1).getTransactionID());
    }

    @Test
    public void aDenyThatCannotReachCpnsKeepsTheOtherRequests() {
        withPushAccount(false);
        main.pause().stop();
        CpnsTest.deliver(request(60));
        Map<String, String> second = request(60);
        CpnsTest.deliver(second);
        // With the server stopped, the deny cannot reach CPNS.
        cpns.stop();
        fire(shownNotifications().get(0).actions[1].actionIntent);
        // Waits until no thread whose class name starts with the deny service's class name is
        // left, so the failed attempt has finished.
        AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith(NotificationInBackgroundIntentServiceDeny.class.getName())));
        assertEquals(1, OTPApplication.pendingNotifications.size());
        // The denied request has left the queue and the other one is still pending.
        assertEquals(second.get("transactionid"), OTPApplication.pendingNotifications.get(0).getTransactionID());
    }

    @Test
    public void whileScanningARequestWaitsForTheAccountsPage() {
        MainActivity activity = withPushAccount(false);
        AppHost.tap(activity, "Add");
        // Tapping Add asks for the scanner with a start-for-result request; the test builds the
        // scanner from that intent, as the system would.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        main.pause().stop();
        ActivityController<BarcodeCaptureActivity> scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup();
        CpnsTest.deliver(request(60));
        assertEquals(1, OTPApplication.pendingNotifications.size());
        // While the scanner is in front, the request is only queued, and no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        scanner.get().onBackPressed();
        scanner.pause().stop().destroy();
        main.restart().resume();
        // Running services after `main` resumes is what brings up the queued request's dialog.
        AppHost.runServices();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theHistoryTabListsDetailsDeletesAndClears() {
        MainActivity activity = withPushAccount(true);
        main.pause().stop();
        Map<String, String> first = request(60);
        CpnsTest.deliver(first);
        CpnsTest.deliver(request(60));
        // The first request is denied from its notification; the second is left unanswered and
        // still listed.
        fire(shownNotifications().get(0).actions[1].actionIntent);
        main.restart().resume();

        activity.tabLayout.getTabAt(1).select();
        AppHost.idle();
        ListView list = activity.findViewById(R.id.notification_fragment_list);
        assertEquals(2, list.getAdapter().getCount());
        int denied = 0;
        // The history order is not assumed; the denied request's position is found by its
        // transaction id.
        while (!CPNSNotification.getNotificationList().get(denied).getTransactionID().equals(first.get("transactionid"))) {
            denied++;
        }
        list.performItemClick(list.getChildAt(denied), denied, denied);
        AppHost.idle();
        assertEquals("carol", ((TextView) activity.findViewById(R.id.notification_detail_fragment_user_id_text)).getText().toString());
        assertEquals("Oslo", ((TextView) activity.findViewById(R.id.notification_detail_fragment_location_text)).getText().toString());
        assertEquals("Denied", ((TextView) activity.findViewById(R.id.notification_detail_fragment_status_text)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.notification_detail_fragment_status_image)).getDrawable());
        AppHost.tap(activity, "Delete");
        // Delete is tapped twice before the entry is gone, and then exactly one entry remains.
        AppHost.tap(activity, "Delete");
        assertEquals(1, CPNSNotification.getNotificationList().size());
        list = activity.findViewById(R.id.notification_fragment_list);
        assertEquals(1, list.getAdapter().getCount());

        AppHost.tap(activity, activity.getString(R.string.notification_fragment_clear));
        assertEquals(0, ((ListView) activity.findViewById(R.id.notification_fragment_list)).getAdapter().getCount());
    }

    @Test
    public void withoutRememberingNothingIsKept() {
        withPushAccount(false);
        main.pause().stop();
        CpnsTest.deliver(request(60));
        assertTrue(CPNSNotification.getNotificationList().isEmpty());
    }

    @Test
    public void oldEntriesAreSweptWhenTheTabShows() {
        MainActivity activity = withPushAccount(true);
        // Index 4, which the remember-requests list shows as "1 Day", is the kept period.
        app.getPreferences("default").edit().putInt("rememberSignInRequestsDuration", 4).commit();
        app.reloadPreferences();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        // Timestamps are in UTC, in the pattern the history entries use. The old entry is two days
        // and one minute old and falls outside one day; the new one is an hour old and falls
        // inside it.
        String twoDaysAgo = format.format(new Date(now - 2 * 86_400_000L - 60_000L));
        String anHourAgo = format.format(new Date(now - 3_600_000L));
        CPNSNotification.addNotificationToHistory(new CPNSNotification("carol", "Approve", "Deny", "old", twoDaysAgo, twoDaysAgo, "Oslo"));
        CPNSNotification.addNotificationToHistory(new CPNSNotification("carol", "Approve", "Deny", "new", anHourAgo, anHourAgo, "Oslo"));
        // Showing the history tab is what removes the expired entries.
        activity.tabLayout.getTabAt(1).select();
        AppHost.idle();
        List<CPNSNotification> kept = CPNSNotification.getNotificationList();
        assertEquals(1, kept.size());
        assertEquals("new", kept.get(0).getTransactionID());
    }

    @Test
    public void aTappedNotificationOpensTheAppWithItsRequest() {
        withPushAccount(false);
        main.pause().stop();
        Map<String, String> push = request(60);
        CpnsTest.deliver(push);
        Intent tapped = shadowOf(shownNotifications().get(0).contentIntent).getSavedIntent();
        main.destroy();
        // `main` is destroyed and both queues are emptied, so the request can only come from the
        // tapped intent.
        OTPApplication.pendingNotifications.clear();
        OTPApplication.pendingNotificationItems.clear();

        main = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        MainActivity activity = main.get();
        // The intent's transaction id is held as the pending event until the user has signed in.
        assertEquals(push.get("transactionid"), OTPApplication.pendingNotificationEvent);
        AppHost.tap(activity, "Sign in");
        AppHost.type(activity, "123456");
        // The request's dialog shows only after signing in with the passcode.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AppHost.tap(activity, "Approve");
        AppHost.waitFor(() -> cpns.result(push.get("transactionid")) != null);
    }
}
