/*
 * First-run privacy page with two checkboxes, for diagnostics and crash data, and a continue
 * button. Continue shows the registration success toast, replaces the content with
 * AccountListFragment, shows the tab bar and sets ACCOUNTS_PAGE, then stores each checkbox in the
 * "default" preferences under "diagnosticsPrivacy" and "crashDataPrivacy" and mirrors it into
 * OTPApplication's static flags. Unlike DiagnosticsFragment, this page does not pass the choices
 * to FirebaseAnalytics or FirebaseCrashlytics. The checkboxes start from the layout, not from
 * stored values.
 */
package valreren.com.otpapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import valreren.com.otpapp.DataModel.States;

public class FirstPrivacyFragment extends Fragment {

    /**
     * Kept as a field because openAccountsPage makes the tab bar visible when leaving this page.
     */
    public LinearLayout tabLayoutContainer;
    public CheckBox diagnosticsCheckBox;
    public CheckBox crashDataCheckBox;
    public Button continueButton;

    public String firstParam;
    public String secondParam;

    public FirstPrivacyListener listener;

    public interface FirstPrivacyListener {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tabLayoutContainer = getActivity().findViewById(R.id.main_activity_tabLayout_container);
        diagnosticsCheckBox = getActivity().findViewById(R.id.first_privacy_fragment_checkbox_1);
        crashDataCheckBox = getActivity().findViewById(R.id.first_privacy_fragment_checkbox_2);
        continueButton = getActivity().findViewById(R.id.first_privacy_fragment_button_continue);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), getString(R.string.Register_success_toast_message), Toast.LENGTH_LONG).show();
                // commit in openAccountsPage is asynchronous, so the checkboxes can still be read
                // for the writes below; the state is set to ACCOUNTS_PAGE there and again on the
                // next line.
                openAccountsPage();
                OTPApplication.getInstance().setState(States.State.ACCOUNTS_PAGE);
                // Each branch writes the key, so after continue both preferences exist whatever
                // was ticked.
                if(getDiagnosticsCheckBox(FirstPrivacyFragment.this).isChecked()){
                    SharedPreferences sharedPreferences = OTPApplication.getInstance().getPreferences("default");
                    SharedPreferences.Editor update = sharedPreferences.edit();
                    update.putBoolean("diagnosticsPrivacy", true);
                    update.commit();
                    OTPApplication.diagnosticsEnabled = true;
                }else{
                    SharedPreferences sharedPreferences = OTPApplication.getInstance().getPreferences("default");
                    SharedPreferences.Editor update = sharedPreferences.edit();
                    update.putBoolean("diagnosticsPrivacy", false);
                    update.commit();
                    OTPApplication.diagnosticsEnabled = false;
                }
                // Same pattern for crash data with the "crashDataPrivacy" key and the
                // crashDataEnabled flag.
                if(getCrashDataCheckBox(FirstPrivacyFragment.this).isChecked()) {
                    SharedPreferences sharedPreferences = OTPApplication.getInstance().getPreferences("default");
                    SharedPreferences.Editor update = sharedPreferences.edit();
                    update.putBoolean("crashDataPrivacy", true);
                    update.commit();
                    OTPApplication.crashDataEnabled = true;
                }else{
                    SharedPreferences sharedPreferences = OTPApplication.getInstance().getPreferences("default");
                    SharedPreferences.Editor update = sharedPreferences.edit();
                    update.putBoolean("crashDataPrivacy", false);
                    update.commit();
                    OTPApplication.crashDataEnabled = false;
                }
            }
        });
    }

    /**
     * Static accessors used by the continue listener through FirstPrivacyFragment.this; each
     * returns null before onActivityCreated.
     */
    public static CheckBox getDiagnosticsCheckBox(FirstPrivacyFragment fragment) {
        return fragment.diagnosticsCheckBox;
    }
    public static CheckBox getCrashDataCheckBox(FirstPrivacyFragment fragment) {
        return fragment.crashDataCheckBox;
    }

    /**
     * replace without addToBackStack and without a stateStack push, so this page leaves no entry
     * to return to.
     */
    public void openAccountsPage(){
        AccountListFragment fragment = new AccountListFragment();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.main_activity_content_fragment, fragment, "accountsFragment");
        fragmentTransaction.commit();
        tabLayoutContainer.setVisibility(View.VISIBLE);
        OTPApplication.getInstance().setState(States.State.ACCOUNTS_PAGE);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FirstPrivacyListener; any other context makes attachment fail
        // with a RuntimeException.
        if (context instanceof FirstPrivacyListener) {
            listener = (FirstPrivacyListener) context;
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
        return inflater.inflate(R.layout.fragment_first_privacy, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
