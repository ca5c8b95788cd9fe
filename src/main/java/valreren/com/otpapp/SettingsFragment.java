/*
 * Presents the settings screen and binds each control to keys in the "default" preference store
 * and to the application's state machine. After the host activity is created, setupViews looks up
 * the views in the activity, restores the switches and the seek bar from preferences, and attaches
 * listeners. Most navigation methods replace the content container, set an application state and
 * push SETTINGS_PAGE onto OTPApplication.stateStack. A reset calls unregisterAccount for each
 * stored user/token pair, and each call posts an UnRegister request on its own thread. The reset
 * then clears the local preference stores and shows the registration cover, while accounts that
 * fail to unregister are recorded in TO_DELETE_UPDATED.
 */
package valreren.com.otpapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import valreren.com.otpapp.DataModel.States;
import valreren.com.otpapp.FCM.ValrerenFcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StreamUtils;
import unnamed.ServerConfig;

public class SettingsFragment extends Fragment{
    public static final String[] menuTitles = {"About" ,"Contact Us", "Privacy Policy"};
    /**
     * Evaluated when the class is initialized, so OTPApplication.getInstance() must already return
     * a live instance at that point. The list adapter shows this single entry, and the click
     * handler acts only on position 0.
     */
    public static final String[] changePasscodeTitles = {OTPApplication.getInstance().getString( R.string.change_passcode_fragment_top_bar_title)};
    /**
     * Assigned in onActivityCreated from the activity's hierarchy. hideTabsAndShowLogin and
     * resetApp hide it, so neither may run before that lifecycle step.
     */
    public LinearLayout tabLayoutContainer;

    public Button signOutButton;
    public Button clearDataButton;
    public Button aboutButton;
    public Button contactButton;
    public Button policyButton;
    public Button urlButton;
    public Button diagnoseButton;
    public Switch byPassSwitch;
    public Switch encryptSwitch;
    public Switch fingerprintSwitch;
    public TextView advertisingTimeText;
    public ListView changePasswordList;
    public SeekBar durationSeekBar;
    public OTPApplication application;
    // advertising durations in milliseconds, indexed by seek bar progress
    public int[] durationOptions = {1000,3000,5000,10000,15000,20000,30000,45000,60000,90000,120000};

    /**
     * Filled from the "param1"/"param2" arguments in onCreate; they stay null when the fragment
     * was created without an arguments bundle.
     */
    public String argumentOne;
    public String argumentTwo;

    /**
     * Set in onAttach and cleared in onDetach; the interface declares no methods, so the cast only
     * checks that the host activity declares it.
     */
    public OnSettingsInteractionListener listener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getArguments() is null when the fragment was built through the empty constructor without
        // setArguments, so both argument fields are then left null.
        if(getArguments() != null)
        {
            argumentOne = getArguments().getString("param1");
            argumentTwo = getArguments().getString("param2");
        }
        application = OTPApplication.getInstance();
    }
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                               Bundle bundle) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through getActivity() rather than the fragment's own root view. This
        // works because onActivityCreated runs after onCreateView has inflated fragment_settings
        // into the activity's hierarchy.
        tabLayoutContainer = getActivity().findViewById(R.id.main_activity_tabLayout_container);
        Button versionButton = getActivity().findViewById(R.id.setting_fragment_version_button);
        // The label reads as the localized settings_version text, a space, versionName, and then
        // versionCode in parentheses.
        versionButton.setText(getString(R.string.settings_version)+ " "+ OTPApplication.versionName + " (" + OTPApplication.versionCode + ")");
        setupViews();
    }
    private void setupViews()
    {
        signOutButton = getActivity().findViewById(R.id.settings_fragment_sign_out_button);
        clearDataButton = getActivity().findViewById(R.id.settings_fragment_clear_data_button);
        aboutButton = getActivity().findViewById(R.id.setting_fragment_about_button);
        contactButton = getActivity().findViewById(R.id.setting_fragment_contact_button);
        policyButton = getActivity().findViewById(R.id.setting_fragment_policy_button);
        urlButton = getActivity().findViewById(R.id.setting_fragment_url_button);
        diagnoseButton = getActivity().findViewById(R.id.setting_fragment_diagnose_button);
        urlButton.setTypeface(Typeface.DEFAULT);
        urlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current content fragment is removed through the activity's own fragment
                // manager before openUrlFragment builds its transactions. Commits run
                // asynchronously in the order they were committed, so this removal is applied
                // first.
                MainActivity.mainActivity.getSupportFragmentManager().beginTransaction()
                        .remove(getParentFragmentManager().findFragmentById(R.id.main_activity_content_fragment)).commit();
                openUrlFragment();
            }
        });
        diagnoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiagnostics();
            }
        });
        durationSeekBar = getActivity().findViewById(R.id.setting_fragment_seekbar);

        advertisingTimeText = getActivity().findViewById(R.id.settings_fragment_advertising_time);
        // Integer division drops the milliseconds, so 15000 shows "15 secs" and 1500 would show "1
        // secs".
        advertisingTimeText.setText(OTPApplication.advertisingDuration/1000+" secs");
        byPassSwitch = getActivity().findViewById(R.id.setting_fragment_switch_by_pass);
        encryptSwitch = getActivity().findViewById(R.id.setting_fragment_switch_encrypt);
        fingerprintSwitch = getActivity().findViewById(R.id.setting_fragment_switch);
        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling requires four checks in order: hardware support,
                // isFingerprintAvailable, the USE_FINGERPRINT permission and enrolled
                // fingerprints. Only when all four pass is isFingerPrintOn written as true. If the
                // permission is not granted, none of the inner branches run and nothing is
                // written.
                if(isChecked) {
                    if(OTPApplication.isHardwareSupportFingerPrint){
                        if(!OTPApplication.isFingerprintAvailable){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.NO_FINGER_PRINT)
                                    .setMessage(R.string.need_register_fingerprint)
                                    .setPositiveButton(R.string.biometric_negative_button_title, null)
                                    .show();
                            // Unchecking from inside the listener fires it again with isChecked
                            // false. That nested call takes the else branch, writes
                            // isFingerPrintOn false and reloads preferences before this outer call
                            // finishes.
                            fingerprintSwitch.setChecked(false);
                        }
                        else if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT)
                                == PackageManager.PERMISSION_GRANTED) {
                            if(!OTPApplication.hasEnrolledFingerprints){
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.NO_FINGER_PRINT)
                                        .setMessage(R.string.need_register_fingerprint)
                                        .setPositiveButton(R.string.biometric_negative_button_title, null)
                                        .show();
                                fingerprintSwitch.setChecked(false);
                            } else {
                                SharedPreferences.Editor editor = application.getPreferences("default").edit();
                                editor.putBoolean("isFingerPrintOn", true);
                                editor.commit();
                            }
                        }
                    }
                    else{
                        // The switch is unchecked before the dialog is shown, so the nested call
                        // has already stored false by the time the user sees the message.
                        fingerprintSwitch.setChecked(false);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.fail_to_enable_fingerprint)
                                .setMessage(R.string.device_does_not_support_fingerprint)
                                .setPositiveButton(R.string.biometric_negative_button_title, null)
                                .show();
                    }
                }
                else {
                    SharedPreferences.Editor editor = application.getPreferences("default").edit();
                    editor.putBoolean("isFingerPrintOn", false);
                    editor.commit();
                    // CompoundButton only notifies on a real state change, so this call on an
                    // already unchecked switch does not fire the listener again.
                    fingerprintSwitch.setChecked(false);
                }
                // Runs after every change, including the nested ones triggered by
                // setChecked(false), so the application's cached settings match the committed
                // preferences.
                application.reloadPreferences();
            }
        });
        // The saved value is restored before the listener is attached, so setting up the screen
        // does not open the confirmation dialog.
        byPassSwitch.setChecked(application.getPreferences("default").getBoolean("isByPass",false));
        byPassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning bypass on only opens a dialog. The negative button reverts the switch.
                // The positive button turns fingerprint off, disables sign-out and sends the user
                // to verify the passcode. The isByPass key itself is not set to true in this
                // handler.
                if(isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.Turn_passcode_off_alert_title);
                    builder.setMessage(R.string.Turn_passcode_off_alert_message);
                    builder.setNegativeButton(R.string.Turn_passcode_off_alert_negbutton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            application.getPreferences("default").edit()
                                    .putBoolean("isByPass", false)
                                    .commit();
                            // This programmatic uncheck re-enters the listener with isChecked
                            // false. isPressed() is false then, so the new-passcode flow below is
                            // not started.
                            byPassSwitch.setChecked(false);
                        }
                    });
                    builder.setPositiveButton(R.string.Turn_passcode_off_alert_posbutton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = application.getPreferences("default").edit();
                            editor.putBoolean("isFingerPrintOn", false);
                            editor.commit();
                            application.getSettings().setIsFingerPrintOn(false);
                            fingerprintSwitch.setChecked(false);
                            signOutButton.setEnabled(false);
                            signOutButton.setTextColor(Color.LTGRAY);
                            application.setState(States.State.VERIFY_PASSCODE);
                            openVerifyPasscode();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else if (buttonView.isPressed()){
                    // openNewPasscodeInput sets this same state again after committing its
                    // fragment transaction.
                    application.setState(States.State.CHANGE_PASSCODE_INPUT_NEW);
                    openNewPasscodeInput();
                }
            }
        });
        // Unlike the bypass switch, this switch is restored after its listener is attached.
        // Restoring true therefore runs the enable checks again, which may show a dialog and
        // rewrite isFingerPrintOn.
        fingerprintSwitch.setChecked(application.getSettings().isFingerPrintOn());
        // Computed once here from the restored bypass value; the listeners above do not change the
        // enabled state later.
        fingerprintSwitch.setEnabled(! byPassSwitch.isChecked());
        encryptSwitch.setChecked(application.getPreferences("default").getBoolean("isEncrypt",false));
        // The isEncrypt preference and the static OTPApplication.encryptEnabled flag both follow
        // isChecked. The saved value is restored before this listener is attached, so setup does
        // not rewrite it.
        encryptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    setEncryptPref(true);
                    OTPApplication.encryptEnabled = true;

                }
                else {
                    setEncryptPref(false);
                    OTPApplication.encryptEnabled = false;
                }
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showWebView only swaps fragments and passes no arguments, so the page and title
                // go through these static fields and must be set before it is called.
                OTPApplication.webViewUrl = "file:///android_asset/about.html";
                OTPApplication.webViewTitle = getString(R.string.settings_about);
                showWebView();
            }
        });
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OTPApplication.webViewUrl = " http://www.vendor.example/Products/ProductsTemplate.aspx?pageid=4427";
                OTPApplication.webViewTitle = "Contact";
                showWebView();
            }
        });
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OTPApplication.webViewUrl = "file:///android_asset/privacy.html";
                OTPApplication.webViewTitle = getString(R.string.privacy_policy_title);
                showWebView();
            }
        });
        changePasswordList = getActivity().findViewById(R.id.setting_fragment_listview_change_password);
        // The single entry comes from changePasscodeTitles, so position 0 is the only item the
        // click handler can receive.
        changePasswordList.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.setting_list_item, changePasscodeTitles));
        changePasswordList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                if(position == 0){
                    // openChangePasscode already sets CHANGE_PASSCODE_INPUT_OLD, so the call after
                    // it sets the same state a second time.
                    openChangePasscode();
                    application.setState(States.State.CHANGE_PASSCODE_INPUT_OLD);
                }
            }
        });
        // Sign-out is greyed out while bypass is stored as on, matching what the bypass
        // confirmation does at runtime.
        if (application.getPreferences("default").getBoolean("isByPass",false)){
            signOutButton.setEnabled(false);
            signOutButton.setTextColor(Color.LTGRAY);
        }
        signOutButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
// set title
                builder.setTitle(getString(R.string.Sign_Out_alert_title));
                // Confirming hides the tabs and shows the fingerprint login cover; cancelling only
                // dismisses the dialog.
                builder.setMessage(getString(R.string.signout_alert_message)).setPositiveButton(getString(R.string.sigout_alert_pos_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                hideTabsAndShowLogin();
                            }
                        })
                        .setNegativeButton(getString(R.string.sigout_alert_neg_buton), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        clearDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
// set title
                builder.setTitle(R.string.setting_fragment_reset_title);
                // Confirming runs resetApp, which unregisters the accounts, clears the local
                // stores and moves to the registration cover.
                builder.setMessage(R.string.setting_fragment_reset_message)
                        .setPositiveButton(getString(R.string.reset_alert_pos_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                resetApp();
                            }
                        })
                        .setNegativeButton(getString(R.string.reset_alert_neg_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });


        // Progress is restored before the listener is attached, so opening the screen does not
        // rewrite the stored duration.
        durationSeekBar.setProgress(OTPApplication.advertisingDurationProgress);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as an index into durationOptions, so the seek bar's
                // maximum must not exceed 10. For example, progress 4 gives 15000 ms: both 15000
                // and 4 are stored, and the label shows "15 secs". The method fires on every step
                // while dragging, and each step commits synchronously on the UI thread.
                OTPApplication.advertisingDuration = durationOptions[progress];
                OTPApplication.advertisingDurationProgress = progress;
                SharedPreferences.Editor editor = application.getPreferences("default").edit();
                editor.putInt("Advertising_Duration", durationOptions[progress]);
                editor.putInt("Advertising_Duration_Progress", progress);
                editor.commit();
                advertisingTimeText.setText(durationOptions[progress]/1000+" secs");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnSettingsInteractionListener; otherwise attaching
        // fails with a ClassCastException carrying the activity's description.
        super.onAttach(activity);
        try {
            listener = (OnSettingsInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    @Override
    public void onResume(){
        super.onResume();

    }

    /**
     * Shares the fragment type and tag with openNewPasscodeInput and openVerifyPasscode; the three
     * differ only in the application state they set. SETTINGS_PAGE is pushed so the settings page
     * is recorded on the state stack.
     */
    public void openChangePasscode(){
        PasscodeInputFragment passcodeInputFragment = new PasscodeInputFragment();
        FragmentTransaction transaction =  getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.main_activity_content_fragment, passcodeInputFragment, "PasscodeInputFragment");
        transaction.commit();
        application.setState(States.State.CHANGE_PASSCODE_INPUT_OLD);
        OTPApplication.stateStack.push(States.State.SETTINGS_PAGE);
    }

    public void openNewPasscodeInput(){
        // A NullPointerException raised anywhere in the block is swallowed, so the navigation may
        // stop partway with no error reported.
        try {
            PasscodeInputFragment passcodeInputFragment = new PasscodeInputFragment();
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.main_activity_content_fragment, passcodeInputFragment, "PasscodeInputFragment");
            transaction.commit();
            application.setState(States.State.CHANGE_PASSCODE_INPUT_NEW);
            OTPApplication.stateStack.push(States.State.SETTINGS_PAGE);
        } catch (NullPointerException e){
            //there is no fragment
        }
    }
    /**
     * Unlike the other navigation methods, this one pushes nothing onto stateStack before
     * switching to REGISTER_PAGE.
     */
    public void openRegisterCover(){
        RegisterCoverFragment loginCoverFragment = new RegisterCoverFragment();
        FragmentTransaction transaction =  getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.main_activity_content_fragment, loginCoverFragment, "registerCoverFragment");
        transaction.commit();
        application.setState(States.State.REGISTER_PAGE);
    }

    public interface OnSettingsInteractionListener {
    }
    public void openVerifyPasscode(){
        PasscodeInputFragment passcodeInputFragment = new PasscodeInputFragment();
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.main_activity_content_fragment, passcodeInputFragment, "PasscodeInputFragment");
        transaction.commit();
        application.setState(States.State.VERIFY_PASSCODE);
        OTPApplication.stateStack.push(States.State.SETTINGS_PAGE);
    }
    /**
     * Removes the fragment tagged "accountsFragment", if present, in the same transaction that
     * places the fingerprint login fragment in the content container. It then sets LOGIN_PAGE
     * without pushing onto the state stack.
     */
    private void showLoginCover()
    {
        try {
            FingerprintLoginFragment loginCoverFragment = new FingerprintLoginFragment();
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            if (getParentFragmentManager().findFragmentByTag("accountsFragment") != null) {
                Log.i("accounts fragment", "is not null");
                transaction.remove(getParentFragmentManager().findFragmentByTag("accountsFragment"));
            }
            transaction.replace(R.id.main_activity_content_fragment, loginCoverFragment, "loginCoverFragment");
            transaction.commit();
            application.setState(States.State.LOGIN_PAGE);
        } catch (NullPointerException e){
            //there is no fragment
        }
    }

    /**
     * The login cover is only scheduled by its commit, while the tab container is hidden
     * immediately. This method needs tabLayoutContainer from onActivityCreated.
     */
    public final void hideTabsAndShowLogin()
    {
        showLoginCover();
        tabLayoutContainer.setVisibility(View.GONE);
    }
    public final void showDiagnostics(){

        try {
            DiagnosticsFragment diagnosticsFragment = new DiagnosticsFragment();
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            // The current content fragment is removed and the diagnostics fragment added in one
            // transaction, so both changes are applied together when it executes.
            transaction.remove(getParentFragmentManager().findFragmentById(R.id.main_activity_content_fragment));
            transaction.replace(R.id.main_activity_content_fragment, diagnosticsFragment, "diagnosticsFragment");
            transaction.commit();
            application.setState(States.State.DIAGNOSTICS_PAGE);
            OTPApplication.stateStack.push(States.State.SETTINGS_PAGE);
        } catch (NullPointerException e) {
            //there is no fragment
        }
    }

    /**
     * Uses three commits: the first drops the fragment tagged "settingFragment" if one exists, the
     * second removes whatever sits in the content container, and the third places
     * ChangeUrlFragment under the tag "URLFragment". The urlButton handler has already queued one
     * more removal before this runs.
     */
    private void openUrlFragment() {
        try{
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            SettingsFragment settingsFragment = (SettingsFragment)getParentFragmentManager().findFragmentByTag("settingFragment");
            if(settingsFragment != null) {
                transaction.remove(settingsFragment);
            }
            transaction.commit();
            ChangeUrlFragment changeUrlFragment = new ChangeUrlFragment();
            getParentFragmentManager().beginTransaction().remove(getParentFragmentManager().findFragmentById(R.id.main_activity_content_fragment)).commit();
            transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.main_activity_content_fragment, changeUrlFragment, "URLFragment");
            transaction.commit();
            application.setState(States.State.CHANGE_URL_PAGE);
            OTPApplication.stateStack.push(States.State.SETTINGS_PAGE);
        } catch (NullPointerException e) {
            //there is no fragment
        }
    }

    public final void showWebView()
    {

        try {
            WebViewerFragment webViewerFragment = new WebViewerFragment();
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            // The fragment currently in the container is removed explicitly before the replace in
            // the same transaction, and the web view fragment is tagged "WebviewFragment".
            Fragment fragmentToHide = getParentFragmentManager().findFragmentById(R.id.main_activity_content_fragment);
            transaction.remove(fragmentToHide);
            transaction.replace(R.id.main_activity_content_fragment, webViewerFragment, "WebviewFragment");
            transaction.commit();
            application.setState(States.State.WEB_VIEW_PAGE);
            OTPApplication.stateStack.push(States.State.SETTINGS_PAGE);
        } catch (NullPointerException e){
            //there is no fragment
        }
    }
    /**
     * commit() writes synchronously, so the value is on disk before the switch listener goes on to
     * set the static flag.
     */
    public final void setEncryptPref(boolean value){
        SharedPreferences.Editor editor = application.getPreferences("default").edit();
        editor.putBoolean("isEncrypt", value);
        editor.commit();
    }

    /**
     * Works on a new background thread and returns at once. The thread looks up the account's
     * tenant, user UUID and hardware id by user id, then posts an UnRegister envelope addressed to
     * CPNS. On a reply containing "\"Status\":0" it removes the account's local entries; in every
     * other case it stores id to token in TO_DELETE_UPDATED.
     */
    public void unregisterAccount(String id, String token)
    {
        new Thread() {
            @Override
            public void run() {
                SharedPreferences tenantPrefs = OTPApplication.getInstance().getPreferences("TOTPTENANTID_PREF_UPDATED");
                SharedPreferences useruuidPrefs = OTPApplication.getInstance().getPreferences("USERUUID_PREF_UPDATED");
                // Missing tenant and UUID entries fall back to the literal "default". A missing
                // hardware id falls back to the application-wide OTPApplication.hardwareId.
                String tenantID = tenantPrefs.getString(id, "default");
                Log.i("tenantid", tenantID);
                String useruuid = useruuidPrefs.getString(id, "default");
                Log.i("userUUID", useruuid);

                Log.i("UserID", id);
                SharedPreferences hardwareIDPrefs = OTPApplication.getInstance().getPreferences("HARDWARE_ID_UPDATED");
                String hardwareID = hardwareIDPrefs.getString(id, OTPApplication.hardwareId);
                Log.i("Un-Registration CPNS Thread", "CPNS thread is starting.");
                OutputStream outputStream = null;
                InputStream inputStream = null;
                String url = ServerConfig.submitUrl;

                String response = "";
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("apiVersion", "1.0");
                    obj.put("requestId", "123");
                    JSONObject route = new JSONObject();
                    route.put("src", OTPApplication.routeSource);
                    route.put("dest", "CPNS");
                    obj.put("route", route);
                    obj.put("method", "UnRegister");
                    JSONArray parms = new JSONArray();
                    JSONObject apiKey = new JSONObject();
                    apiKey.put("key", "APIKey");
                    apiKey.put("val", OTPApplication.defaultApiKey);
                    parms.put(apiKey);
                    obj.put("parms", parms);
                    JSONArray data = new JSONArray();
                    JSONObject data1 = new JSONObject();
                    data1.put("type", "account");
                    // The content value is JSON text stored as a string inside the envelope, not a
                    // nested object, so the account fields reach the server as an encoded string.
                    data1.put("content", "{\"OS\": \"" + "Android" + "\"," +
                            "\"HwId\": \"" + hardwareID + "\"," +
                            "\"TenantId\": \"" + tenantID + "\"," +
                            "\"UserId\": \"" + id + "\"," +
                            "\"UserUUID\":\"" + useruuid + "\"," +
                            "\"DeviceToken\": \"" + token + "\"" +
                            "}");
                    data.put(data1);
                    JSONObject data2 = new JSONObject();
                    data2.put("type", "transaction");
                    // The transaction record repeats the hardware and tenant ids but carries no
                    // user id or token.
                    data2.put("content", "{\"id\": \"" + "transaction guid" + "\", " +
                            "\"HwId\": \"" + hardwareID + "\", " +
                            "\"TenantId\": \"" + tenantID + "\"" +
                            "}");
                    data.put(data2);
                    obj.put("data", data);
                    // The transport is picked by a substring test on the configured URL. Any
                    // exception on the HTTPS path, or a null connection from openHttpsConnection,
                    // leaves response empty, which then fails the status check and marks the
                    // account for deletion.
                    if (url.contains("https:")) {
                        // any failure on the secure connection is handled as an empty response
                        try {
                            HttpsURLConnection connection = ValrerenFcmListenerService.openHttpsConnection(url);
                            if (connection != null) {
                                connection.setRequestProperty("Content-Type", "application/json");
                                connection.setRequestMethod("POST");
                                connection.setDoOutput(true);
                                connection.setDoInput(true);
                                outputStream = connection.getOutputStream();
                                if (outputStream != null) {
                                    outputStream.write(obj.toString().getBytes());
                                }
                                inputStream = connection.getInputStream();
                                if (inputStream != null) {
                                    response = StreamUtils.readString(inputStream);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            response = "";
                        }
                    } else {
                        // On the plain HTTP path, an IOException from opening, writing or reading
                        // goes to the outer catch, which also marks the account for deletion.
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        outputStream = urlConnection.getOutputStream();
                        if(outputStream != null){
                            outputStream.write(obj.toString().getBytes());
                        }
                        inputStream = urlConnection.getInputStream();
                        if (inputStream != null) {
                            response = StreamUtils.readString(inputStream);
                        }
                    }
                    Log.i("CPNS Response", "" + response);
                    // Success is a plain substring test on the raw reply text, with no JSON
                    // parsing. An empty reply from a failed request never matches.
                    if(response.contains("\"Status\":0")){

                        // USER_ID_TOKEN_UPDATED, TOTPTENANTID_PREF_UPDATED and
                        // USERUUID_PREF_UPDATED are keyed by user id, while TOKEN_UPDATED is keyed
                        // by the token itself, so each is cleared with the matching key.
                        SharedPreferences.Editor editor0 = OTPApplication.getInstance().getPreferences("USER_ID_TOKEN_UPDATED").edit();
                        editor0.remove(id);
                        editor0.commit();

                        SharedPreferences.Editor editor1 = OTPApplication.getInstance().getPreferences("TOKEN_UPDATED").edit();
                        editor1.remove(token);
                        editor1.commit();

                        SharedPreferences.Editor editor2 = OTPApplication.getInstance().getPreferences("TOTPTENANTID_PREF_UPDATED").edit();
                        editor2.remove(id);
                        editor2.commit();
                        SharedPreferences.Editor editor3 = OTPApplication.getInstance().getPreferences("USERUUID_PREF_UPDATED").edit();
                        editor3.remove(id);
                        editor3.commit();
                    } else {
                        // The account is kept in a pending-deletion store keyed by user id with
                        // its token as value, so the same data is at hand for a later unregister.
                        SharedPreferences.Editor editor4 = OTPApplication.getInstance().getPreferences("TO_DELETE_UPDATED").edit();
                        editor4.putString(id,token);
                        editor4.commit();
                        Log.i("Fail to un-register", "add delete mark to account: "+ id);
                    }
                } catch (IOException e) {
                    // CPNS could not be reached: the account is marked for deletion as above. A
                    // JSONException ends the work before either branch.
                    SharedPreferences.Editor editor4 = OTPApplication.getInstance().getPreferences("TO_DELETE_UPDATED").edit();
                    editor4.putString(id,token);
                    editor4.commit();
                    Log.i("CPNS Error", "Unable to un-register");
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed whichever path was taken, and a failure to close one
                    // is only logged, so it cannot stop the other from closing.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Log.i("outputStream", "Error Closing outputStream.");
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.i("inputStream", "Error Closing inputStream.");
                        }
                    }
                }
                Log.i("Thread", "Thread is finish.");
            }
        }.start();
    }

    /**
     * Each stored user id/token pair starts its own unregister thread, and the method does not
     * wait for any of them. USER_ID_TOKEN_UPDATED is not cleared here; its entries are removed
     * only by a thread whose server reply reports success.
     */
    public void resetApp(){
        SharedPreferences userIDtokenPrefs = OTPApplication.getInstance().getPreferences("USER_ID_TOKEN_UPDATED");
        Map<String,?> keys = userIDtokenPrefs.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            unregisterAccount(entry.getKey(), entry.getValue().toString());
        }
        // Two separate synchronous commits to the "default" store turn bypass off, mark the app as
        // unregistered and overwrite the stored passcode.
        SharedPreferences.Editor resetBypassEditor = application.getPreferences("default").edit();
        resetBypassEditor.putBoolean("isByPass", false);
        resetBypassEditor.commit();

        SharedPreferences.Editor resetRegisterEditor = application.getPreferences("default").edit();
        resetRegisterEditor.putBoolean("isRegistered", false);
        resetRegisterEditor.putString("passcode", "");
        resetRegisterEditor.commit();

        // Each of the seven account-related stores is cleared and committed on its own, so a
        // failure partway leaves the earlier stores already empty.
        SharedPreferences.Editor editor6 = application.getPreferences("ACC_PREF_UPDATED").edit();
        editor6.clear();
        editor6.commit();
        SharedPreferences.Editor editor7 = application.getPreferences("ISSUER_PREF_UPDATED").edit();
        editor7.clear();
        editor7.commit();
        SharedPreferences.Editor editor8 = application.getPreferences("TITLE_PREF_UPDATED").edit();
        editor8.clear();
        editor8.commit();
        SharedPreferences.Editor editor9 = application.getPreferences("SERVICE_UUID_UPDATED").edit();
        editor9.clear();
        editor9.commit();
        SharedPreferences.Editor editor10 = application.getPreferences("CHARACTER_UUID_UPDATED").edit();
        editor10.clear();
        editor10.commit();
        SharedPreferences.Editor editor11 = application.getPreferences("CRYPTO_UPDATED").edit();
        editor11.clear();
        editor11.commit();
        SharedPreferences.Editor editor12 = application.getPreferences("NOTIFICATION_HISTORY_UPDATED").edit();
        editor12.clear();
        editor12.commit();

        // The soft keyboard is closed only when a view in the activity holds focus, because
        // hideSoftInputFromWindow needs that view's window token.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The tabs are hidden and the content fragment removed before the registration cover is
        // shown. reloadPreferences then runs last so the application's cached settings reflect the
        // cleared stores.
        tabLayoutContainer.setVisibility(View.GONE);
        getParentFragmentManager().beginTransaction().remove(getParentFragmentManager().findFragmentById(R.id.main_activity_content_fragment)).commit();
        openRegisterCover();
        application.reloadPreferences();
    }


}
