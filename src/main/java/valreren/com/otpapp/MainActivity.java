/*
 * Hosts every page as a fragment swapped into one container by showPage, which also records the
 * page state on OTPApplication; showTab clears the state stack and picks the page for a tab.
 * Static handlers let services and BarcodeCaptureActivity reach the current screen through the
 * static mainActivity field, which onCreate and onResume set. onCreate merges a tapped sign-in
 * request into the pending queue and prunes history. It then opens registration, the accounts tab
 * or the fingerprint login, depending on stored settings. Lifecycle callbacks keep
 * OTPApplication's foreground and background flags current.
 */
package valreren.com.otpapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.tabs.TabLayout;

import valreren.com.otpapp.DataModel.CPNSNotification;
import valreren.com.otpapp.DataModel.States;

import java.util.Date;

import unnamed.BarcodeOverlayGraphic;

/**
 * The one screen of the app: pages in main_activity_content_fragment, and the tab bar for the
 * accounts (0), the sign-in request history (1) and the settings (2).
 */
public class MainActivity extends AppCompatActivity implements RegisterCoverFragment.RegisterCoverListener,
        PasscodeInputFragment.PasscodeInputListener, FingerprintLoginFragment.LoginFragmentListener,
        FirstPrivacyFragment.FirstPrivacyListener, SecondPrivacyFragment.SecondPrivacyListener,
        AccountListFragment.AccountListListener, AddAccountButtonFragment.AddAccountButtonListener,
        AddAccountFragment.OnFragmentInteractionListener, AddAccountFragmentManual.AddAccountFragmentManualListener,
        EditAccountFragment.EditAccountListener, NotificationListFragment.NotificationListListener,
        NotificationDetailFragment.NotificationDetailListener, SettingsFragment.OnSettingsInteractionListener,
        WebViewerFragment.WebViewerListener, ShowPrivacyFragment.ShowPrivacyListener, ChangeUrlFragment.ChangeUrlListener,
        RememberSignInFragment.RememberSignInListener, DiagnosticsFragment.DiagnosticsListener {

    /**
     * Static so handlers and services can reach the screen; it is null until the first onCreate.
     */
    public static MainActivity mainActivity = null;

    /**
     * Tells the user that a push registration failed: message 0 means there is no network (the
     * form stays), any other one that an added account could not be registered (the accounts
     * page returns). With no screen open there is no one to tell.
     */
    public static final Handler registerFailedHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mainActivity == null) {
                return;
            }
            if (msg.what != 0) {
                mainActivity.tabLayout.getTabAt(0).select();
            }
            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.register_failed_title)
                    .setMessage(msg.what == 0 ? R.string.no_network_message : R.string.register_failed_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    };

    /**
     * The scanner gave way to entering an account by hand: the add form opens (and moves on to the
     * manual form when openManualAddAccount is set).
     */
    public static final Handler swapBackFromCameraHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Replaces whatever page is shown and records ADD_PAGE, but pushes nothing onto
            // stateStack and leaves the tab bar's visibility as it is.
            mainActivity.showPage(new AddAccountFragment(), "AddAccountFragment", States.State.ADD_PAGE);
        }
    };

    /**
     * The scanner was left with back: the accounts page returns.
     */
    public static final Handler swapFragmentHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Selecting tab 0 fires the tab listener, which calls showTab(0); if tab 0 is already
            // selected, onTabReselected does the same.
            mainActivity.tabLayout.getTabAt(0).select();
        }
    };

    public OTPApplication app;
    public TabLayout tabLayout;
    public LinearLayout tabLayoutContainer;

    /**
     * Registered with LocalBroadcastManager in onCreate for the swaptoAccount action that
     * RegistrationIntentService sends after a successful registration, and unregistered in
     * onDestroy.
     */
    public final BroadcastReceiver swapToAccountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tabLayout.getTabAt(0).select();
        }
    };

    /**
     * Returns whatever activity was last stored in mainActivity, which is null before the first
     * onCreate.
     */
    public static Context getContext() {
        return mainActivity;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both that case and a
        // network that is present but not connected count as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Removes the history entries older than the chosen duration.
     */
    public static void sweepHistory() {
        // Called from onCreate and whenever the history tab opens.
        OTPApplication.currentDate = new Date();
        CPNSNotification.removePassedHistory(OTPApplication.rememberSignInRequestsDuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivity = this;
        app = OTPApplication.getInstance();
        tabLayoutContainer = findViewById(R.id.main_activity_tabLayout_container);
        tabLayout = findViewById(R.id.main_activity_tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_accounts));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_notifications));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_settings));
        // One listener handles both selection and reselection, so tapping the current tab rebuilds
        // its page from scratch.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(swapToAccountReceiver, new IntentFilter("swaptoAccount"));

        // a sign-in request whose notification was tapped is shown once the accounts page opens
        CPNSNotification tapped = (CPNSNotification) getIntent().getSerializableExtra("notification");
        if (tapped != null) {
            // The tapped transaction id is recorded even when the request is already queued, and
            // the request is appended only if no queued entry has the same id, so this path adds
            // no duplicate.
            OTPApplication.pendingNotificationEvent = tapped.getTransactionID();
            boolean queued = false;
            for (CPNSNotification notification : OTPApplication.pendingNotifications) {
                // |= keeps scanning instead of stopping at the first match; the result is the
                // same, true if any id matches.
                queued |= notification.getTransactionID().equals(tapped.getTransactionID());
            }
            if (!queued) {
                OTPApplication.pendingNotifications.add(tapped);
                // Appended to both lists together so the request and its expiration share an
                // index.
                OTPApplication.pendingNotificationItems.add(tapped.getExpiration());
            }
        }
        sweepHistory();

        // Three starts: without registration the register cover shows, a stored bypass goes
        // straight to the accounts tab, and otherwise the fingerprint login opens; the tab bar is
        // hidden on both cover pages.
        if (!app.getSettings().isRegistered()) {
            tabLayoutContainer.setVisibility(View.GONE);
            showPage(new RegisterCoverFragment(), "registerCoverFragment", States.State.REGISTER_PAGE);
        } else if (app.getPreferences("default").getBoolean("isByPass", false)) {
            // showTab is called directly because tab 0 became selected when it was added, before
            // the listener existed, so no selection event opened a page.
            showTab(0);
        } else {
            tabLayoutContainer.setVisibility(View.GONE);
            showPage(new FingerprintLoginFragment(), "loginCoverFragment", States.State.LOGIN_COVER_PAGE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop bracket visibility, so appInBackground is true whenever this screen
        // is hidden, including while another activity such as the scanner is on top.
        OTPApplication.appInBackground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainActivity = this;
        // onResume and onPause mark the activity as interactive; mainActivity is reset here so
        // handlers target the resumed instance after the activity is recreated.
        OTPApplication.mainActivityActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        OTPApplication.mainActivityActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        OTPApplication.appInBackground = true;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver does not outlive this activity
        // instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(swapToAccountReceiver);
        super.onDestroy();
    }

    public void showPage(Fragment fragment, String tag, States.State state) {
        // commitAllowingStateLoss lets handlers and results replace the page even after the state
        // is saved, at the cost that such a change may be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_content_fragment, fragment, tag)
                .commitAllowingStateLoss();
        // The state is set as soon as the commit is scheduled, before the fragment is actually
        // attached.
        app.setState(state);
    }

    /**
     * Opens the page of a tab and shows the tab bar.
     */
    public void showTab(int position) {
        // Every tab switch empties stateStack, so states pushed before the switch are forgotten.
        OTPApplication.notificationTabVisible = position == 1;
        OTPApplication.stateStack.clear();
        tabLayoutContainer.setVisibility(View.VISIBLE);
        if (position == 0) {
            // Tab 0 works out the pending flag again from the queue, so it is true whenever a
            // sign-in request is still waiting.
            OTPApplication.hasPendingNotification = !OTPApplication.pendingNotifications.isEmpty();
            showPage(new AccountListFragment(), "accountsFragment", States.State.ACCOUNTS_PAGE);
        } else if (position == 1) {
            sweepHistory();
            showPage(new NotificationListFragment(), "notificationFragment", States.State.NOTIFICATION_PAGE);
        } else {
            showPage(new SettingsFragment(), "settingFragment", States.State.SETTINGS_PAGE);
        }
    }

    /**
     * The register cover's button: the first passcode entry.
     */
    public void showRegisterPasscode(View view) {
        showPage(new PasscodeInputFragment(), "PasscodeInputFragment", States.State.REGISTER_PAGE);
    }

    /**
     * The accounts page's manual button: scan a code or enter an account by hand.
     */
    public void showAddAccountButtons(View view) {
        showPage(new AddAccountButtonFragment(), "AddAccountButtonFragment", States.State.ADD_PAGE);
        // ACCOUNTS_PAGE is pushed as the page to return to, while showPage has just set ADD_PAGE
        // as the current state.
        OTPApplication.stateStack.push(States.State.ACCOUNTS_PAGE);
    }

    /**
     * A code scanned by BarcodeCaptureActivity fills the add form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with request code 9001 and a Barcode extra fills the form; any other
        // result leaves the current page in place.
        if (requestCode == 9001 && data != null && data.hasExtra("Barcode")) {
            Barcode barcode = data.getParcelableExtra("Barcode");
            // Every prefill field is overwritten on each scan so nothing from an earlier code
            // carries over, and the title is reset to empty.
            OTPApplication.asymmetricMode = BarcodeOverlayGraphic.isAsymmetric(barcode);
            // the label's part after the issuer is the account name
            OTPApplication.prefillAccountName = BarcodeOverlayGraphic.extractAccountName(barcode);
            OTPApplication.prefillSecretKey = BarcodeOverlayGraphic.extractSecretKey(barcode);
            OTPApplication.prefillIssuer = BarcodeOverlayGraphic.extractIssuer(barcode);
            OTPApplication.prefillUserUuid = BarcodeOverlayGraphic.extractUserUuid(barcode);
            OTPApplication.prefillTenantId = BarcodeOverlayGraphic.extractTenantId(barcode);
            OTPApplication.prefillApiKey = BarcodeOverlayGraphic.extractApiKey(barcode);
            OTPApplication.prefillTitle = "";
            showPage(new AddAccountFragment(), "AddAccountFragment", States.State.ADD_PAGE);
        }
    }
}
