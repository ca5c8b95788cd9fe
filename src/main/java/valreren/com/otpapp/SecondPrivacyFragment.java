/*
 * Consent screen shown while an account is being added. The main tab bar is hidden while it is
 * attached, and Continue works only when the checkbox is ticked. Continue records consent in the
 * "default" preferences, then adds the pending account described by OTPApplication's privacy
 * fields, using addServiceAccount or addAccount depending on privacyServiceUuid. On success it
 * either starts push registration or broadcasts "swaptoAccount" to return to the account page. On
 * failure it re-enables the controls and shows a toast. The privacy link stacks
 * ShowPrivacyFragment on top of this page.
 */
package valreren.com.otpapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import valreren.com.otpapp.DataModel.States;
import valreren.com.otpapp.FCM.RegistrationIntentService;

/**
 * Host activities must implement SecondPrivacyListener, which onAttach checks.
 */
public class SecondPrivacyFragment extends Fragment {
    private static final String ARG_FIRST_PARAM = "param1";
    private static final String ARG_SECOND_PARAM = "param2";

    public String firstArgument;
    public String secondArgument;

    public SecondPrivacyListener listener;

    public CheckBox privacyCheckBox;
    public Button backButton;
    public Button continueButton;
    public TextView privacyLinkText;
    public LinearLayout tabLayoutContainer;

    public SecondPrivacyFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArgument = getArguments().getString(ARG_FIRST_PARAM);
            secondArgument = getArguments().getString(ARG_SECOND_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View returnedView = inflater.inflate(R.layout.fragment_second_privacy, container, false);

        // Dont allow touching in the background
        returnedView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // Child views such as the buttons receive touches before this listener, so they
                // still respond. Touches that reach the root are consumed here and do not pass to
                // views underneath.
                return true;
            }
        });

        return returnedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        privacyCheckBox = this.getActivity().findViewById(R.id.second_privacy_fragment_checkbox_1);

        backButton = this.getActivity().findViewById(R.id.second_privacy_fragment_button_back);
        continueButton = this.getActivity().findViewById(R.id.second_privacy_fragment_button_continue);

        // The tab bar belongs to the activity layout. It is hidden here and made visible again in
        // onDetach.
        tabLayoutContainer = this.getActivity().findViewById(R.id.main_activity_tabLayout_container);
        tabLayoutContainer.setVisibility(View.GONE);

        privacyLinkText = this.getActivity().findViewById(R.id.second_privacy_fragment_privacy_link_text);
        privacyLinkText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openPrivacyPage(SecondPrivacyFragment.this);
            }
        });

        privacyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue follows the checkbox: it is enabled with blue text when ticked, and
                // disabled and gray when not.
                if(privacyCheckBox.isChecked()){
                    continueButton.setEnabled(true);
                    continueButton.setTextColor(getResources().getColor(R.color.wallet_holo_blue_light));
                } else {
                    continueButton.setEnabled(false);
                    continueButton.setTextColor(getResources().getColor(R.color.colorGray));
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                returnToAccount();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Consent is committed before the account is added, so it stays recorded even when
                // the add fails.
                SharedPreferences.Editor editor = OTPApplication.getInstance().getPreferences("default").edit();
                editor.putBoolean("secondPrivacy", true);
                editor.commit();
                OTPApplication.secondPrivacyAccepted = true;

                // All three controls are disabled and grayed while the account is added. Only the
                // failure branch enables them again.
                continueButton.setEnabled(false);
                continueButton.setTextColor(getResources().getColor(R.color.colorGray));

                backButton.setEnabled(false);
                backButton.setTextColor(getResources().getColor(R.color.colorGray));

                privacyLinkText.setEnabled(false);
                privacyLinkText.setTextColor(getResources().getColor(R.color.colorGray));

                boolean result = false;

                // When privacyServiceUuid contains the literal "...", the service form of add is
                // used, taking serviceUuid, serviceId and serviceData from the non-privacy fields.
                // Otherwise addAccount receives the seven privacy fields. Either call throwing
                // counts as a failed add.
                if (OTPApplication.privacyServiceUuid.contains("...")) {
                    try {
                        continueButton.setEnabled(false);
                        continueButton.setTextColor(getResources().getColor(R.color.colorGray));

                        backButton.setEnabled(false);
                        backButton.setTextColor(getResources().getColor(R.color.colorGray));

                        privacyLinkText.setEnabled(false);
                        privacyLinkText.setTextColor(getResources().getColor(R.color.colorGray));

                        result = OTPApplication.addServiceAccount(OTPApplication.privacyAccountName,
                                OTPApplication.privacySecretKey,
                                OTPApplication.privacyIssuer,
                                OTPApplication.serviceUuid,
                                OTPApplication.serviceId,
                                OTPApplication.serviceData,
                                OTPApplication.privacyUserUuid,
                                OTPApplication.privacyTenantId,
                                OTPApplication.privacyTitle,
                                OTPApplication.privacyApiKey);
                    } catch (Exception e) {
                        Log.i("Add Account Error", "Cannot Add Account");
                        result = false;
                    }
                } else {
                    try {
                        result = OTPApplication.addAccount(OTPApplication.privacyAccountName,
                                OTPApplication.privacySecretKey,
                                OTPApplication.privacyIssuer,
                                OTPApplication.privacyUserUuid,
                                OTPApplication.privacyTenantId,
                                OTPApplication.privacyTitle,
                                OTPApplication.privacyApiKey);
                    } catch (Exception e) {
                        Log.i("Error", "Add account error");
                        result = false;
                    }
                }

                // On success the accounts are reloaded and the keyboard is hidden before the push
                // registration decision.
                if (result) {
                    OTPApplication.getInstance().reloadAccounts();
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }

                    // privacyIssuer, privacyUserUuid and privacyTenantId must be non-null here.
                    // Push registration needs the issuer to equal HID_ISSUER_NAME and both ids to
                    // be non-empty. Without Play services, or for any other account, the account
                    // page returns at once.
                    if(OTPApplication.privacyIssuer.equals(getString(R.string.HID_ISSUER_NAME)) && !OTPApplication.privacyUserUuid.equals("") && !OTPApplication.privacyTenantId.equals("")){
                        Log.i("Account Type", "Altus CPNS Account");
                        // The registration service receives the account name, user uuid and tenant
                        // id as extras. On this branch the fragment sends no swaptoAccount
                        // broadcast itself.
                        if(isPlayServicesReady(SecondPrivacyFragment.this)){
                            Intent registrationIntent = new Intent(getActivity(), RegistrationIntentService.class);
                            registrationIntent.putExtra("userid", OTPApplication.privacyAccountName);
                            registrationIntent.putExtra("useruuid", OTPApplication.privacyUserUuid);
                            registrationIntent.putExtra("tenantid", OTPApplication.privacyTenantId);
                            getActivity().startService(registrationIntent);
                            Log.i("GCM", "Start Registration Service");
                        } else {
                            // without Play services the account stays, unregistered for push
                            returnToAccount();
                        }
                    } else {
                        returnToAccount();
                    }
                }
                else{
                    // Failure restores the controls with their normal colors (Continue blue, back
                    // red, link blue) so the user can retry. The consent preference stays true.
                    continueButton.setEnabled(true);
                    continueButton.setTextColor(getResources().getColor(R.color.wallet_holo_blue_light));

                    backButton.setEnabled(true);
                    backButton.setTextColor(getResources().getColor(R.color.colorRed));

                    privacyLinkText.setEnabled(true);
                    privacyLinkText.setTextColor(getResources().getColor(R.color.colorBlue));

                    Toast toast = Toast.makeText(getActivity(), "Add account Error.", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. A resolvable problem shows the Play services
     * error dialog with request code 9000, and an unresolvable one is only logged. Both return
     * false at once, so the caller does not wait for the dialog.
     */
    private boolean isPlayServicesReady(){
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        int resultCode = api.isGooglePlayServicesAvailable(this.getActivity());
        if(resultCode != ConnectionResult.SUCCESS){
            if(api.isUserResolvableError(resultCode)){
                api.getErrorDialog(this.getActivity(), resultCode, 9000).show();
            } else {
                Log.i("Google Service", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SecondPrivacyListener, or attachment throws a RuntimeException.
        if (context instanceof SecondPrivacyListener) {
            listener = (SecondPrivacyListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

        // Restores the tab bar hidden in onActivityCreated. It depends on tabLayoutContainer
        // having been looked up there.
        tabLayoutContainer.setVisibility(View.VISIBLE);

    }

    private void returnToAccount(){
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // see the "swaptoAccount" action. Both the back button and the successful add paths use
        // it.
        Intent intent = new Intent("swaptoAccount");
        intent.setPackage("valreren.com.otpapp");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void showPrivacyPage() {
        ShowPrivacyFragment privacyFragment = new ShowPrivacyFragment();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getParentFragmentManager().beginTransaction();
        // The privacy page is added over this one rather than replacing it, so this page and its
        // state remain underneath. The tag "showPrivacyFragment" is the one ShowPrivacyFragment's
        // back button looks up to remove itself. The state becomes SHOW_PRIVACY, and
        // SECOND_PRIVACY is pushed onto stateStack.
        fragmentTransaction.add(R.id.main_activity_content_fragment, privacyFragment, "showPrivacyFragment");
        fragmentTransaction.commit();
        OTPApplication.getInstance().setState(States.State.SHOW_PRIVACY);
        OTPApplication.stateStack.push(States.State.SECOND_PRIVACY);
    }

    /**
     * Static wrappers expose the private helpers and the views to callers that hold an instance.
     */
    public static void openPrivacyPage(SecondPrivacyFragment instance){
        instance.showPrivacyPage();
    }

    public static CheckBox getPrivacyCheckBox(SecondPrivacyFragment instance){ return instance.privacyCheckBox; }

    public static Button getContinueButton(SecondPrivacyFragment instance){ return instance.continueButton; }

    public static void returnToAccount(SecondPrivacyFragment instance){
        instance.returnToAccount();
    }

    public static Button getBackButton(SecondPrivacyFragment instance) { return instance.backButton; }

    public static TextView getPrivacyLinkText(SecondPrivacyFragment instance) { return instance.privacyLinkText; }

    public static boolean isPlayServicesReady(SecondPrivacyFragment instance) { return instance.isPlayServicesReady(); }
    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface SecondPrivacyListener {

    }
}
