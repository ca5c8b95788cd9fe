/*
 * Page for editing a stored account. The fields are filled from OTPApplication's selected* static
 * values, and the tab bar is hidden while the page is shown. Saving needs a non-empty account
 * name, issuer and title; saveAccount then deletes every preference entry keyed by the old
 * selected account name and writes new entries keyed by the name now in the field, so renaming
 * moves the whole account. Each SharedPreferences file holds one attribute for all accounts, keyed
 * by account name, and reloadAccounts runs once the files are written. Both the save and back
 * buttons hide the keyboard and send the local "swaptoAccount" broadcast.
 */
package valreren.com.otpapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EditAccountFragment extends Fragment {

    public Button saveButton;
    public Button backButton;
    public EditText titleEditText;
    public EditText accountNameEditText;
    public EditText issuerEditText;
    public EditText secretKeyEditText;
    public EditText tenantIdEditText;
    public EditText userUuidEditText;
    public EditText apiKeyEditText;

    public String firstParam;
    public String secondParam;

    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    public EditAccountListener listener;

    public interface EditAccountListener {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LinearLayout tabLayoutContainer = getActivity().findViewById(R.id.main_activity_tabLayout_container);
        // Nothing in this class makes the tab bar visible again.
        tabLayoutContainer.setVisibility(View.GONE);
        //init Views
        accountNameEditText = getActivity().findViewById(R.id.edit_account_fragment_account_name);
        issuerEditText = getActivity().findViewById(R.id.edit_account_fragment_account_issuer);
        secretKeyEditText = getActivity().findViewById(R.id.edit_account_fragment_account_secret_key);
        tenantIdEditText = getActivity().findViewById(R.id.edit_account_fragment_manual_tenant_id);
        userUuidEditText = getActivity().findViewById(R.id.edit_account_fragment_manual_user_uuid);
        titleEditText = getActivity().findViewById(R.id.edit_account_fragment_account_title);
        apiKeyEditText = getActivity().findViewById(R.id.add_account_fragment_account_api_key);
        backButton = getActivity().findViewById(R.id.edit_account_fragment_top_bar_button_back_to_accounts);
        saveButton = getActivity().findViewById(R.id.edit_account_fragment_save_button);
        // The secret is masked on screen but the field still holds the real value, which
        // saveAccount writes back unchanged unless edited.
        secretKeyEditText.setTransformationMethod(new PasswordTransformationMethod());
        secretKeyEditText.setText(OTPApplication.selectedSecret);
        apiKeyEditText.setText(OTPApplication.selectedApiKey);
        issuerEditText.setText(OTPApplication.selectedIssuer);
        accountNameEditText.setText(OTPApplication.selectedAccountName);
        tenantIdEditText.setText(OTPApplication.selectedTenantId);
        userUuidEditText.setText(OTPApplication.selectedUserUuid);
        titleEditText.setText(OTPApplication.selectedTitle);
        // Focus goes to the title and the keyboard is forced open; imm is captured by both click
        // listeners below.
        titleEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(titleEditText, InputMethodManager.SHOW_FORCED);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The keyboard of whichever view has focus is hidden; back saves nothing, so edits
                // made on this page are dropped.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                sendSwapToAccountBroadcast();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Checks run in the order name, issuer, title, and only the first empty one is
                // reported. A value of only spaces passes because only length is tested; secret,
                // tenant id, user uuid and API key may be empty.
                if(accountNameEditText.getText().toString().length() ==0){
                    Toast.makeText(getActivity(), "Need an account name.", Toast.LENGTH_LONG).show();
                }else if(issuerEditText.getText().toString().length() == 0){
                    Toast.makeText(getActivity(), "Need an issuer.", Toast.LENGTH_LONG).show();
                }else if(titleEditText.getText().toString().length() == 0){
                    Toast.makeText(getActivity(), "Need a Title.", Toast.LENGTH_LONG).show();
                }else{


                    // saveAccount, including its reloadAccounts call, finishes before the
                    // broadcast is sent.
                    saveAccount();
                    sendSwapToAccountBroadcast();
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

            }
        });
    }

    /**
     * Removal under the old key comes first: when the name is unchanged the later put recreates
     * the same key, and when it was renamed nothing is left under the old name. Each commit writes
     * one file before the next step starts.
     */
    public void saveAccount(){
        SharedPreferences sharedPreferences = OTPApplication.getInstance().getPreferences("ACC_PREF_UPDATED");
        SharedPreferences.Editor removPrefs = sharedPreferences.edit();
        removPrefs.remove(OTPApplication.selectedAccountName);
        removPrefs.commit();

        sharedPreferences = OTPApplication.getInstance().getPreferences("ISSUER_PREF_UPDATED");
        removPrefs = sharedPreferences.edit();
        removPrefs.remove(OTPApplication.selectedAccountName);
        removPrefs.commit();

        // Same removal for the remaining four per-account files, one chained call each.
        for (String name : new String[]{"TITLE_PREF_UPDATED", "TOTPTENANTID_PREF_UPDATED", "USERUUID_PREF_UPDATED", "APIKEY_PREF_UPDATED"}) {
            OTPApplication.getInstance().getPreferences(name).edit().remove(OTPApplication.selectedAccountName).commit();
        }

        // The three service files are only touched for accounts whose selectedServiceUuid is
        // non-empty; the value must not be null here, or equals throws.
        if(!OTPApplication.selectedServiceUuid.equals("")){
            sharedPreferences = OTPApplication.getInstance().getPreferences("SERVICE_UUID_UPDATED");
            removPrefs = sharedPreferences.edit();
            removPrefs.remove(OTPApplication.selectedAccountName);
            removPrefs.commit();

            sharedPreferences = OTPApplication.getInstance().getPreferences("CHARACTER_UUID_UPDATED");
            removPrefs = sharedPreferences.edit();
            removPrefs.remove(OTPApplication.selectedAccountName);
            removPrefs.commit();

            sharedPreferences = OTPApplication.getInstance().getPreferences("CRYPTO_UPDATED");
            removPrefs = sharedPreferences.edit();
            removPrefs.remove(OTPApplication.selectedAccountName);
            removPrefs.commit();
        }

        // Writes use the edited name as the key, so if another account already has that name its
        // entries in these files are overwritten.
        sharedPreferences = OTPApplication.getInstance().getPreferences("ACC_PREF_UPDATED");
        SharedPreferences.Editor addPrefs = sharedPreferences.edit();
        addPrefs.putString(accountNameEditText.getText().toString(), secretKeyEditText.getText().toString());
        addPrefs.commit();

        sharedPreferences = OTPApplication.getInstance().getPreferences("ISSUER_PREF_UPDATED");
        addPrefs = sharedPreferences.edit();
        addPrefs.putString(accountNameEditText.getText().toString(), issuerEditText.getText().toString());
        addPrefs.commit();

        sharedPreferences = OTPApplication.getInstance().getPreferences("TITLE_PREF_UPDATED");
        addPrefs = sharedPreferences.edit();
        addPrefs.putString(accountNameEditText.getText().toString(), titleEditText.getText().toString());
        addPrefs.commit();

        sharedPreferences = OTPApplication.getInstance().getPreferences("TOTPTENANTID_PREF_UPDATED");
        addPrefs = sharedPreferences.edit();
        addPrefs.putString(accountNameEditText.getText().toString(), tenantIdEditText.getText().toString());
        addPrefs.commit();

        sharedPreferences = OTPApplication.getInstance().getPreferences("USERUUID_PREF_UPDATED");
        addPrefs = sharedPreferences.edit();
        addPrefs.putString(accountNameEditText.getText().toString(), userUuidEditText.getText().toString());
        addPrefs.commit();

        sharedPreferences = OTPApplication.getInstance().getPreferences("APIKEY_PREF_UPDATED");
        addPrefs = sharedPreferences.edit();
        addPrefs.putString(accountNameEditText.getText().toString(), apiKeyEditText.getText().toString());
        addPrefs.commit();

        // The service, characteristic and crypto values cannot be edited here; they are copied
        // from the selected* fields under the new key.
        if(!OTPApplication.selectedServiceUuid.equals("")){
            sharedPreferences = OTPApplication.getInstance().getPreferences("SERVICE_UUID_UPDATED");
            addPrefs = sharedPreferences.edit();
            addPrefs.putString(accountNameEditText.getText().toString(), OTPApplication.selectedServiceUuid);
            addPrefs.commit();

            sharedPreferences = OTPApplication.getInstance().getPreferences("CHARACTER_UUID_UPDATED");
            addPrefs = sharedPreferences.edit();
            addPrefs.putString(accountNameEditText.getText().toString(), OTPApplication.selectedCharacteristicUuid);
            addPrefs.commit();

            sharedPreferences = OTPApplication.getInstance().getPreferences("CRYPTO_UPDATED");
            addPrefs = sharedPreferences.edit();
            addPrefs.putString(accountNameEditText.getText().toString(), OTPApplication.selectedCrypto);
            addPrefs.commit();
        }

        // Rebuilds the application's account data from the files just written.
        OTPApplication.getInstance().reloadAccounts();
    }


    /**
     * Only receivers registered with LocalBroadcastManager in this process get the "swaptoAccount"
     * action; getContext() must be non-null, so this works only while the fragment is attached.
     */
    public void sendSwapToAccountBroadcast(){
        Intent intent = new Intent("swaptoAccount");
        intent.setPackage("valreren.com.otpapp");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EditAccountListener; any other context makes attachment fail
        // with a RuntimeException.
        if (context instanceof EditAccountListener) {
            listener = (EditAccountListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both parameters stay null.
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_account, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
