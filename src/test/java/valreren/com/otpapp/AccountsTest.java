/*
 * UI tests of the accounts page run against MainActivity, using registered from AppTest to reach a
 * signed-in page and AppHost to tap labelled views, idle and move the clock. Expected codes come
 * from the same TotpGenerator with 30-second steps, either on the app's time source or on a fixed
 * clock, so each assertion compares like with like. Rows are found by their tag, which is the
 * account name. The tests cover adding by hand, the order of the form's checks, the consent page
 * for push accounts, editing through a swipe, deleting, and greyed-out rows.
 */
package valreren.com.otpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import valreren.com.totplib.OtpSourceException;
import valreren.com.totplib.TotpGenerator;

import java.time.Duration;

import unnamed.ContextTimeSource;
import unnamed.OtpClock;

/**
 * The accounts page with its live codes, and adding by hand, editing and deleting accounts.
 */
public class AccountsTest extends AppTest {
    /**
     * Sixteen Base32 characters decode to 16 * 5 / 8 = 10 key bytes.
     */
    private static final String SECRET = "JBFHX9CSUMMI2IFV";

    private String code(String secret) throws OtpSourceException {
        // Formatted the way a row displays it: three digits, two spaces, then three digits, e.g.
        // "123456" becomes "123  456".
        String code = new TotpGenerator(30, new ContextTimeSource(app)).generateOtp(secret);
        return code.substring(0, 3) + "  " + code.substring(3);
    }

    private static String codeAt(long millis, String secret) throws OtpSourceException {
        // An anonymous subclass whose now() returns the given milliseconds, so the code depends
        // only on the arguments and not on the app's clock.
        return new TotpGenerator(30, new ContextTimeSource(null) {
            @Override
            public long now() {
                return millis;
            }
        }).generateOtp(secret);
    }

    static View row(MainActivity activity, String accountName) {
        // Null when no row carries that tag, which the delete and rename tests rely on.
        return activity.findViewById(R.id.user_account_fragment_user_account_list).findViewWithTag(accountName);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void fill(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Accounts page -> Manual -> Enter manually -> the form filled in and Add tapped. */
    static void addByHand(MainActivity activity, String title, String name, String issuer, String secret, String userUuid, String tenantId) {
        // Leaves the activity on whatever page follows Add, which is the list, the consent page,
        // or the form with a toast.
        AppHost.tap(activity, "Manual");
        AppHost.tap(activity, "Enter manually");
        fill(activity, R.id.add_account_fragment_account_title, title);
        fill(activity, R.id.add_account_fragment_account_name, name);
        fill(activity, R.id.add_account_fragment_account_issuer, issuer);
        fill(activity, R.id.add_account_fragment_account_secret_key, secret);
        fill(activity, R.id.add_account_fragment_user_uuid, userUuid);
        fill(activity, R.id.add_account_fragment_potp_tenant_id, tenantId);
        AppHost.tap(activity, "Add");
    }

    /** A person's finger drags the row to the left. */
    static void swipe(View row) {
        // The finger goes down 10 px from the right edge at half height, makes ten moves of 60 px
        // each over 100 ms, and lifts 600 px to the left at 120 ms.
        long now = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        float x = row.getWidth() - 10;
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            row.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x - step * 60, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x - 600, y, 0));
        // Lets queued UI work finish so the row has settled open before the caller checks it.
        AppHost.idle();
    }

    @Test
    public void totpCodesFollowRfc6238() throws OtpSourceException {
        String rfcKey = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        // 59000 ms gives counter 59000 / 1000 / 30 = 1, and 1111111109000 ms gives counter
        // 37037036, with the fraction dropped.
        assertEquals("287082", codeAt(59_000L, rfcKey));
        assertEquals("081804", codeAt(1_111_111_109_000L, rfcKey));
        try {
            // '-' and '!' are not in the Base32 alphabet, so decoding throws before any HMAC is
            // computed.
            codeAt(59_000L, "NOT-BASE32!");
            fail();
        } catch (OtpSourceException expected) {
        }
    }

    @Test
    public void anAccountAddedByHandShowsItsLiveCode() throws OtpSourceException {
        MainActivity activity = registered("123456");
        addByHand(activity, "Mail", "alice", "Issuer", SECRET, "", "");
        // A second account with another secret shows that each row computes its own code.
        addByHand(activity, "Bank", "bob", "Other", "GEZDGNBVGY3TQOJQ", "", "");
        View alice = row(activity, "alice");
        assertEquals("Mail", text(alice, R.id.account_list_header_title));
        assertEquals("alice", text(alice, R.id.account_list_header_account_name));
        assertEquals(code(SECRET), text(alice, R.id.account_list_header_passcode));
        assertEquals(code("GEZDGNBVGY3TQOJQ"), text(row(activity, "bob"), R.id.account_list_header_passcode));
        // The counter shows the seconds left in the current 30-second step.
        assertEquals(String.valueOf(30 - OtpClock.getElapsedSeconds()), ((TextView) activity.findViewById(R.id.user_account_fragment_text_counter)).getText().toString());

        String before = code(SECRET);
        // Moving exactly to the step boundary makes the generator use the next counter, and the
        // row must show that new code.
        AppHost.advance(Duration.ofSeconds(30 - OtpClock.getElapsedSeconds()));
        assertNotEquals(before, code(SECRET));
        assertEquals(code(SECRET), text(row(activity, "alice"), R.id.account_list_header_passcode));
    }

    @Test
    public void theFormChecksItsFieldsInOrder() {
        MainActivity activity = registered("123456");
        // Only the secret is set here, and it fails the length check first; the following steps
        // fill one field at a time to pin the order: length, name, issuer, title, then characters.
        addByHand(activity, "", "", "", "SHORT", "", "");
        assertEquals("Not a valid secret key. Too short.", ShadowToast.getTextOfLatestToast());
        AppHost.tap(activity, "Add");
        fill(activity, R.id.add_account_fragment_account_secret_key, SECRET);
        AppHost.tap(activity, "Add");
        assertEquals("Need an account name.", ShadowToast.getTextOfLatestToast());
        fill(activity, R.id.add_account_fragment_account_name, "alice");
        AppHost.tap(activity, "Add");
        assertEquals("Need an issuer.", ShadowToast.getTextOfLatestToast());
        fill(activity, R.id.add_account_fragment_account_issuer, "Issuer");
        AppHost.tap(activity, "Add");
        assertEquals("Need an Title.", ShadowToast.getTextOfLatestToast());
        fill(activity, R.id.add_account_fragment_account_title, "Mail");
        // Long enough, but '0', '1', '8' and '9' are not Base32 characters, so it fails the last
        // check.
        fill(activity, R.id.add_account_fragment_account_secret_key, "01890189");
        AppHost.tap(activity, "Add");
        assertEquals("Invalid secret key.", ShadowToast.getTextOfLatestToast());
        // No rejected attempt left anything in the secrets file.
        assertTrue(app.getPreferences("ACC_PREF_UPDATED").getAll().isEmpty());
    }

    @Test
    public void aPushAccountAsksForConsentFirst() {
        MainActivity activity = registered("123456");
        // A user UUID and tenant id make this a push account, so Add leads to the consent page
        // instead of saving.
        addByHand(activity, "Work", "carol", "Valreren", SECRET, "uuid-1", "tenant-1");
        View continueButton = activity.findViewById(R.id.second_privacy_fragment_button_continue);
        assertFalse(continueButton.isEnabled());
        // Going back from the consent page saves nothing and returns to the accounts list.
        AppHost.tap(activity, "Back");
        assertNull(row(activity, "carol"));
        assertTrue(AppHost.shows(activity, "Accounts"));

        addByHand(activity, "Work", "carol", "Valreren", SECRET, "uuid-1", "tenant-1");
        activity.findViewById(R.id.second_privacy_fragment_checkbox_1).performClick();
        assertTrue(activity.findViewById(R.id.second_privacy_fragment_button_continue).isEnabled());
        AppHost.tap(activity, "Continue");
        // Only after consent is the account stored and the consent choice kept under
        // "secondPrivacy".
        assertEquals(SECRET, app.getPreferences("ACC_PREF_UPDATED").getString("carol", ""));
        assertTrue(app.getPreferences("default").getBoolean("secondPrivacy", false));
    }

    @Test
    public void editingChangesTheTitleAndRenamesTheAccount() throws OtpSourceException {
        MainActivity activity = registered("123456");
        addByHand(activity, "Mail", "alice", "Issuer", SECRET, "", "");
        swipe(row(activity, "alice"));
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) row(activity, "alice")).getOpenStatus());
        AppHost.tap(row(activity, "alice"), "Edit");
        EditText title = activity.findViewById(R.id.edit_account_fragment_account_title);
        assertEquals("Mail", title.getText().toString());
        assertEquals("alice", ((EditText) activity.findViewById(R.id.edit_account_fragment_account_name)).getText().toString());
        assertEquals("Issuer", ((EditText) activity.findViewById(R.id.edit_account_fragment_account_issuer)).getText().toString());

        // A save with an empty issuer is rejected and leaves the stored issuer unchanged.
        fill(activity, R.id.edit_account_fragment_account_issuer, "");
        AppHost.tap(activity, "Save");
        assertEquals("Need an issuer.", ShadowToast.getTextOfLatestToast());
        assertEquals("Issuer", app.getPreferences("ISSUER_PREF_UPDATED").getString("alice", ""));

        fill(activity, R.id.edit_account_fragment_account_issuer, "Issuer");
        fill(activity, R.id.edit_account_fragment_account_title, "Home mail");
        fill(activity, R.id.edit_account_fragment_account_name, "alice2");
        fill(activity, R.id.edit_account_fragment_account_secret_key, "GEZDGNBVGY3TQOJQ");
        AppHost.tap(activity, "Save");
        // The account is stored under the new name, the old row is gone, and the new row's code
        // comes from the new secret.
        assertNull(row(activity, "alice"));
        View renamed = row(activity, "alice2");
        assertEquals("Home mail", text(renamed, R.id.account_list_header_title));
        assertEquals(code("GEZDGNBVGY3TQOJQ"), text(renamed, R.id.account_list_header_passcode));
    }

    @Test
    public void deletingRemovesOnlyThatAccount() {
        MainActivity activity = registered("123456");
        addByHand(activity, "Mail", "alice", "Issuer", SECRET, "", "");
        addByHand(activity, "Bank", "bob", "Other", SECRET, "", "");
        swipe(row(activity, "alice"));
        AppHost.tap(row(activity, "alice"), "Delete");
        // Lets delayed UI work after the tap run before the list is checked.
        AppHost.advance(Duration.ofMillis(100));
        assertNull(row(activity, "alice"));
        assertTrue(row(activity, "bob") != null);
        // The account's entry is gone from each of these files, while bob's entries remain.
        for (String file : new String[] {"ACC_PREF_UPDATED", "ISSUER_PREF_UPDATED", "TITLE_PREF_UPDATED", "USERUUID_PREF_UPDATED", "TOTPTENANTID_PREF_UPDATED"}) {
            assertFalse(file, app.getPreferences(file).contains("alice"));
        }
        assertTrue(app.getPreferences("ACC_PREF_UPDATED").contains("bob"));
    }

    @Test
    public void aRowNotEnrolledIsGreyedOut() {
        MainActivity activity = registered("123456");
        addByHand(activity, "Mail", "alice", "Issuer", SECRET, "", "");
        // Marks alice as not enrolled; the next line moves the clock 3 seconds so the page can
        // redraw from the changed preference.
        app.getPreferences("ENROLLMENT_STATUS").edit().putBoolean("alice", false).commit();
        AppHost.advance(Duration.ofSeconds(3));
        View alice = row(activity, "alice");
        assertEquals(View.INVISIBLE, alice.findViewById(R.id.account_list_header_passcode).getVisibility());
        assertEquals(View.INVISIBLE, alice.findViewById(R.id.account_push_enable_icon).getVisibility());
    }
}
