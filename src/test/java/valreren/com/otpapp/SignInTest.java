/*
 * Drives the passcode and sign-in flows end to end through MainActivity, as a person would, by
 * tapping and typing through AppHost and faking fingerprint hardware with Robolectric shadows.
 * Every test starts from start() or registered(...). It checks the outcome in three places: the
 * "default" preferences, app.getState() and the text on screen. signOut and fingerprintDevice set
 * up the precondition a test needs before the next start() or click reads it.
 */
package valreren.com.otpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import valreren.com.otpapp.DataModel.States;

/**
 * Passcode registration, sign-in, reset, fingerprint, sign-out, passcode change and bypass, each
 * driven from MainActivity's start as a person would.
 */
public class SignInTest extends AppTest {

    /**
     * The flows write isRegistered, passcode, isFingerPrintOn, isByPass and the two privacy flags
     * here, so the assertions read this store rather than widget state.
     */
    private SharedPreferences defaults() {
        return app.getPreferences("default");
    }

    /**
     * Leaves the activity signed out. It opens the tab at index 2, where the Sign Out button is,
     * and taps that text twice. The later start() in laterStartsSignInWithThePasscodeOnly relies
     * on this to land on the login cover.
     */
    private void signOut(MainActivity activity) {
        activity.tabLayout.getTabAt(2).select();
        // Lets the tab switch finish before AppHost looks for the "Sign Out" text.
        AppHost.idle();
        AppHost.tap(activity, "Sign Out");
        AppHost.tap(activity, "Sign Out");
    }

    @Test
    public void firstStartRegistersThePasscodeAndStoresThePrivacyChoices() {
        MainActivity activity = start();
        assertTrue(AppHost.shows(activity, "One tap to Approve sign-ins"));
        // The same six digits are typed twice, as the entry and then its repeat; the mismatch test
        // shows that a different repeat does not register.
        AppHost.tap(activity, "Set up passcode");
        AppHost.type(activity, "123456");
        AppHost.type(activity, "123456");
        // The stored value must not contain the digits as typed, yet verifyPasscode still accepts
        // them, so the value is derived from the passcode rather than copied.
        assertFalse(defaults().getString("passcode", "").contains("123456"));
        assertTrue(app.verifyPasscode("123456"));
        assertTrue(defaults().getBoolean("isRegistered", false));
        assertEquals(States.State.FIRST_PRIVACY, app.getState());

        AppHost.tap(activity, "Share crash data");
        AppHost.tap(activity, "Continue");
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the assertion instead of passing by default.
        assertFalse(defaults().getBoolean("diagnosticsPrivacy", true));
        assertTrue(defaults().getBoolean("crashDataPrivacy", false));
        assertTrue(AppHost.shows(activity, "Accounts"));
        assertEquals(View.VISIBLE, activity.tabLayoutContainer.getVisibility());
    }

    @Test
    public void aRepeatThatDiffersReturnsToTheFirstEntry() {
        MainActivity activity = start();
        AppHost.tap(activity, "Set up passcode");
        AppHost.type(activity, "123456");
        AppHost.type(activity, "654321");
        // The expected text must match the app's toast string character for character.
        assertEquals("Passcode deos not match the repeat.", ShadowToast.getTextOfLatestToast());
        assertEquals(States.State.REGISTER_PAGE, app.getState());
        assertFalse(defaults().getBoolean("isRegistered", false));
    }

    @Test
    public void laterStartsSignInWithThePasscodeOnly() {
        signOut(registered("123456"));
        MainActivity activity = start();
        AppHost.tap(activity, "Sign in");
        // A wrong code leaves the login cover in place, so the next attempt has to tap "Sign in"
        // again.
        AppHost.type(activity, "111111");
        assertEquals("Wrong Passcode.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.shows(activity, "Sign in"));

        AppHost.tap(activity, "Sign in");
        AppHost.type(activity, "123456");
        assertTrue(AppHost.shows(activity, "Accounts"));
        assertEquals(View.VISIBLE, activity.tabLayoutContainer.getVisibility());
    }

    @Test
    public void resetFromTheLoginPageClearsPasscodeAndAccounts() {
        registered("123456");
        OTPApplication.addAccount("alice", "JBSWY3DPEHPK3PXP", "Issuer", "", "", "Mail", "");
        MainActivity activity = start();
        AppHost.tap(activity, "Sign in");
        AppHost.tap(activity, "Reset");
        AppHost.tap(activity, "Reset");
        // With true as the default, this passes only if the key is still present and set to false;
        // removing the key outright would fail it.
        assertFalse(defaults().getBoolean("isRegistered", true));
        // The account added on the line above is the only entry, so an empty map proves that reset
        // cleared it.
        assertTrue(app.getPreferences("ACC_PREF_UPDATED").getAll().isEmpty());
        assertTrue(AppHost.shows(activity, "Set up passcode"));
    }

    /**
     * Sets the fingerprint state that the fragments read on the next start() or click. For
     * example, (true, false) gives detected hardware, zero enrolled fingerprints and a biometric
     * manager that cannot authenticate.
     */
    private void fingerprintDevice(boolean hardware, boolean enrolled) {
        FingerprintManager fingerprintManager = context().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprintManager);
        sensor.setIsHardwareDetected(hardware);
        sensor.setDefaultFingerprints(enrolled ? 1 : 0);
        ((ShadowBiometricManager) Shadow.extract(context().getSystemService(BiometricManager.class))).setCanAuthenticate(hardware && enrolled);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.USE_FINGERPRINT");
        app.reloadPreferences();
    }

    @Test
    public void theFingerprintSwitchTurnsOnTheBiometricSignIn() {
        registered("123456");
        fingerprintDevice(true, true);
        MainActivity activity = start();
        ((Switch) activity.findViewById(R.id.login_fragment_switch)).performClick();
        AppHost.idle();
        assertTrue(defaults().getBoolean("isFingerPrintOn", false));
        // The content container must hold a FingerprintLoginFragment; otherwise the cast throws
        // and the test fails.
        FingerprintLoginFragment cover = (FingerprintLoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_fragment);
        assertNotNull(cover.biometricPrompt);
        // Calling the callback with a null result stands in for a successful scan and must lead to
        // the Accounts page.
        cover.authCallback.onAuthenticationSucceeded(null);
        AppHost.idle();
        assertTrue(AppHost.shows(activity, "Accounts"));

        MainActivity next = start();
        FingerprintLoginFragment nextCover = (FingerprintLoginFragment) next.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_fragment);
        assertNotNull(nextCover.biometricPrompt);
        // Once the preference is on, a fresh start creates the prompt at once and hides the manual
        // sign-in button.
        assertEquals(View.GONE, next.findViewById(R.id.fragment_login_cover_sign_in_button).getVisibility());
    }

    @Test
    public void withoutHardwareOrAFingerTheSwitchGoesBackOff() {
        registered("123456");
        fingerprintDevice(false, false);
        MainActivity activity = start();
        Switch fingerprintSwitch = activity.findViewById(R.id.login_fragment_switch);
        fingerprintSwitch.performClick();
        assertFalse(fingerprintSwitch.isChecked());
        assertEquals(activity.getString(R.string.device_does_not_support_fingerprint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The shadows change under the same activity, so the second click sees hardware present
        // but no enrolled finger and shows a different dialog.
        fingerprintDevice(true, false);
        fingerprintSwitch.performClick();
        assertFalse(fingerprintSwitch.isChecked());
        assertEquals("No Fingerprint Registered", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After both refusals the switch is unchecked and the preference was never turned on.
        assertFalse(defaults().getBoolean("isFingerPrintOn", false));
    }

    @Test
    public void biometricErrorsShowSignInOrThePasscodePage() {
        registered("123456");
        MainActivity activity = start();
        FingerprintLoginFragment cover = (FingerprintLoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_fragment);
        // The button is hidden first, so VISIBLE afterwards can only come from the error handler.
        cover.signInButton.setVisibility(View.GONE);
        // Error code 10 only brings back the sign-in button. Code 7, on the next step, moves to
        // LOGIN_PAGE and swaps in PasscodeInputFragment.
        cover.onAuthenticationError(10, "cancelled");
        assertEquals(View.VISIBLE, cover.signInButton.getVisibility());
        cover.onAuthenticationError(7, "locked out");
        AppHost.idle();
        assertEquals(States.State.LOGIN_PAGE, app.getState());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_fragment) instanceof PasscodeInputFragment);
    }

    @Test
    public void signOutShowsTheLoginCoverWithoutTabs() {
        MainActivity activity = registered("123456");
        signOut(activity);
        assertTrue(AppHost.shows(activity, "Sign in"));
        assertEquals(View.GONE, activity.tabLayoutContainer.getVisibility());
    }

    @Test
    public void changingThePasscodeLetsOnlyTheNewOneSignIn() {
        MainActivity activity = registered("123456");
        activity.tabLayout.getTabAt(2).select();
        AppHost.idle();
        // The button is found by its title resource, so renaming that string does not break the
        // test.
        AppHost.tap(activity, activity.getString(R.string.change_passcode_fragment_top_bar_title));
        AppHost.type(activity, "000000");
        // A wrong current passcode ends the change flow and stays on the settings page.
        assertEquals("Login Failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.shows(activity, "Sign Out"));

        AppHost.tap(activity, activity.getString(R.string.change_passcode_fragment_top_bar_title));
        AppHost.type(activity, "123456");
        AppHost.type(activity, "222222");
        // A repeat (333333) that differs from the new code (222222) goes back to entering the new
        // code, not to entering the current one.
        AppHost.type(activity, "333333");
        assertEquals(States.State.CHANGE_PASSCODE_INPUT_NEW, app.getState());
        AppHost.type(activity, "222222");
        AppHost.type(activity, "222222");
        // Only the new code verifies afterwards; the old one is rejected.
        assertTrue(app.verifyPasscode("222222"));
        assertFalse(app.verifyPasscode("123456"));
    }

    @Test
    public void bypassSkipsThePasscodeAtTheNextStart() {
        MainActivity activity = registered("123456");
        activity.tabLayout.getTabAt(2).select();
        AppHost.idle();
        ((Switch) activity.findViewById(R.id.setting_fragment_switch_by_pass)).setChecked(true);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Turning bypass on first needs the dialog confirmed, then the current passcode in
        // VERIFY_PASSCODE, before isByPass is stored.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(States.State.VERIFY_PASSCODE, app.getState());
        AppHost.type(activity, "123456");
        assertTrue(defaults().getBoolean("isByPass", false));
        // Sign Out is disabled while bypass is on.
        assertFalse(activity.findViewById(R.id.settings_fragment_sign_out_button).isEnabled());

        MainActivity next = start();
        // With isByPass stored, the next start goes straight to Accounts without any passcode
        // entry.
        assertTrue(AppHost.shows(next, "Accounts"));

        next.tabLayout.getTabAt(2).select();
        AppHost.idle();
        Switch bypass = next.findViewById(R.id.setting_fragment_switch_by_pass);
        // The switch is marked pressed before it is unchecked, as a touch would leave it. The flow
        // then moves to CHANGE_PASSCODE_INPUT_NEW.
        bypass.setPressed(true);
        bypass.setChecked(false);
        AppHost.idle();
        assertEquals(States.State.CHANGE_PASSCODE_INPUT_NEW, app.getState());
    }
}
