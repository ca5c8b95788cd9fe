/*
 * Tests the settings tab of a signed-in app, each test starting from `settings()`, which signs in
 * with a passcode and selects the third tab. Most checks drive the views directly and then read
 * back what was written to the "default" preferences. Some also follow navigation: they open a
 * sub-page, then use its back control and expect `SettingsFragment` to be the current page again.
 * The diagnostics test additionally reads the preference file Crashlytics keeps for itself, so it
 * sees the setting as the library would apply it.
 */
package valreren.com.otpapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;

/**
 * The settings tab, signed in.
 */
public class SettingsTest extends AppTest {

    /**
     * Every test goes through here, so each one starts signed in with the same passcode and
     * already on the settings page.
     */
    private MainActivity settings() {
        MainActivity activity = registered("123456");
        openSettings(activity);
        return activity;
    }

    private static void openSettings(MainActivity activity) {
        // Tab index 2 is the settings tab; idling afterwards lets the fragment transaction finish
        // before views are looked up.
        activity.tabLayout.getTabAt(2).select();
        AppHost.idle();
    }

    /** What Crashlytics itself stored of the choice. */
    private boolean crashReporting() {
        // Reads Crashlytics' own preference file rather than the app's, so the test shows whether
        // the choice was passed on to the library; a missing key reads as false.
        return app.getSharedPreferences("com.google.firebase.crashlytics", 0).getBoolean("firebase_crashlytics_collection_enabled", false);
    }

    private static Fragment page(MainActivity activity) {
        // The fragment in the main content container is the page currently shown, which is how the
        // tests tell which screen navigation reached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_fragment);
    }

    @Test
    public void theVersionComesFromThePackage() {
        MainActivity activity = settings();
        // The expected label is built from the package's version name and version code, with the
        // code in brackets.
        assertEquals("Version 1.0 (1)", ((Button) activity.findViewById(R.id.setting_fragment_version_button)).getText().toString());
    }

    @Test
    public void aboutContactAndPrivacyOpenTheirPages() {
        MainActivity activity = settings();
        // Each row holds the label to tap, the title the web viewer's top bar should show, and the
        // exact URL it should load; the contact page's title is a fixed word rather than a string
        // resource.
        String[][] pages = {
                {activity.getString(R.string.settings_about), activity.getString(R.string.settings_about), "file:///android_asset/about.html"},
                {activity.getString(R.string.settings_contact), "Contact", " http://www.vendor.example/Products/ProductsTemplate.aspx?pageid=4427"},
                {activity.getString(R.string.privacy_policy_title), activity.getString(R.string.privacy_policy_title), "file:///android_asset/privacy.html"}};
        // After each page the back button must return to settings, because the next row's label is
        // tapped on the settings page.
        for (String[] expected : pages) {
            AppHost.tap(activity, expected[0]);
            assertTrue(page(activity) instanceof WebViewerFragment);
            assertEquals(expected[1], ((TextView) activity.findViewById(R.id.web_viewer_fragment_top_bar_title)).getText().toString());
            assertEquals(expected[2], shadowOf((WebView) activity.findViewById(R.id.web_viewer_fragment_web_view)).getLastLoadedUrl());
            activity.findViewById(R.id.web_viewer_fragment_top_bar_button_back).performClick();
            AppHost.idle();
            assertTrue(page(activity) instanceof SettingsFragment);
        }
    }

    @Test
    public void diagnosticsSwitchesAreStoredAndApplied() {
        MainActivity activity = settings();
        AppHost.tap(activity, activity.getString(R.string.settings_diagnostics));
        Switch diagnostics = activity.findViewById(R.id.diagnostics_usage_fragment_switch_1);
        Switch crashData = activity.findViewById(R.id.diagnostics_usage_fragment_switch_2);
        // Both switches start off, so the clicks below turn them on.
        assertFalse(diagnostics.isChecked());
        assertFalse(crashData.isChecked());
        diagnostics.performClick();
        crashData.performClick();
        assertTrue(app.getPreferences("default").getBoolean("diagnosticsPrivacy", false));
        assertTrue(app.getPreferences("default").getBoolean("crashDataPrivacy", false));
        // Besides the stored preference, the switch also sets the static `diagnosticsEnabled`
        // flag, which takes effect without rereading preferences.
        assertTrue(OTPApplication.diagnosticsEnabled);
        assertTrue(crashReporting());
        // A second click turns crash data off again, which shows the Crashlytics setting follows
        // the switch both ways and not only on first enabling.
        crashData.performClick();
        assertFalse(crashReporting());

        AppHost.tap(activity, activity.getString(R.string.privacy_notice_link));
        // The privacy notice is found by fragment tag and not as the main page, so it does not
        // replace the diagnostics page.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("showPrivacyFragment") != null);
        activity.findViewById(R.id.show_privacy_fragment_top_bar_button_back).performClick();
        AppHost.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("showPrivacyFragment"));
        // The left top-bar button on the diagnostics page leads back to settings.
        activity.findViewById(R.id.diagnostics_usage_fragment_button_top_bar_left).performClick();
        AppHost.idle();
        assertTrue(page(activity) instanceof SettingsFragment);
    }

    @Test
    public void encryptAndAdvertisingDurationAreKept() {
        MainActivity activity = settings();
        ((Switch) activity.findViewById(R.id.setting_fragment_switch_encrypt)).setChecked(true);
        ((SeekBar) activity.findViewById(R.id.setting_fragment_seekbar)).setProgress(7);
        // Worked example: seek bar progress 7 is shown as "45 secs" and stored as 45000
        // milliseconds, and the raw progress 7 is stored under its own key as well.
        assertEquals("45 secs", ((TextView) activity.findViewById(R.id.settings_fragment_advertising_time)).getText().toString());
        assertTrue(app.getPreferences("default").getBoolean("isEncrypt", false));
        assertEquals(45000, app.getPreferences("default").getInt("Advertising_Duration", 0));
        assertEquals(7, app.getPreferences("default").getInt("Advertising_Duration_Progress", 0));

        // Leaving for the first tab and coming back checks that the switch, the seek bar position
        // and the label are shown again from what was kept.
        activity.tabLayout.getTabAt(0).select();
        AppHost.idle();
        openSettings(activity);
        assertTrue(((Switch) activity.findViewById(R.id.setting_fragment_switch_encrypt)).isChecked());
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.setting_fragment_seekbar)).getProgress());
        assertEquals("45 secs", ((TextView) activity.findViewById(R.id.settings_fragment_advertising_time)).getText().toString());
    }

    @Test
    public void rememberSignInRequestsPage() {
        MainActivity activity = settings();
        AppHost.tap(activity, activity.getString(R.string.settings_server_address));
        AppHost.tap(activity, activity.getString(R.string.change_url_remember_sign_in_requests));
        // The remember-requests page lists ten durations; the order of this list fixes which label
        // each stored index stands for.
        ListView durations = activity.findViewById(R.id.remember_sign_in_request_fragment_list_view);
        String[] shown = new String[durations.getAdapter().getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = durations.getAdapter().getItem(i).toString();
        }
        assertArrayEquals(new String[] {"15 Minutes", "1 Hour", "4 Hours", "8 Hours", "1 Day", "3 Days", "1 Week", "2 Weeks", "1 Month", "3 Months"}, shown);
        // The list stays disabled until the remember switch is turned on.
        assertFalse(durations.isEnabled());

        activity.findViewById(R.id.remember_sign_in_request_fragment_switch).performClick();
        assertTrue(app.getPreferences("default").getBoolean("isRememberSignInRequests", false));
        assertTrue(durations.isEnabled());
        // Position 6 is clicked, and the preference stores the index 6, not a length of time.
        durations.performItemClick(null, 6, 6);
        assertEquals(6, app.getPreferences("default").getInt("rememberSignInRequestsDuration", 0));

        AppHost.tap(activity, activity.getString(R.string.top_bar_back));
        assertTrue(page(activity) instanceof ChangeUrlFragment);
        // Back on the server-address page, the stored index 6 is shown as "1 Week", the seventh
        // entry in the list above.
        assertEquals("1 Week", ((TextView) activity.findViewById(R.id.change_url_fragment_sign_in_request_time_text)).getText().toString());
    }
}
