/*
 * Settings page with two switches for diagnostics (analytics) and crash-data collection. The
 * switches start from OTPApplication.diagnosticsEnabled and crashDataEnabled; each click stores
 * the new value in the "default" preferences under "diagnosticsPrivacy" or "crashDataPrivacy",
 * sets the matching static flag, and then applies it to FirebaseAnalytics or FirebaseCrashlytics.
 * These are the same keys and flags FirstPrivacyFragment writes on first run. The back button
 * selects the third tab of the main activity, and the privacy text opens ShowPrivacyFragment over
 * this page and pushes DIAGNOSTICS_PAGE onto the state stack.
 */
package valreren.com.otpapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import valreren.com.otpapp.DataModel.States;

public class DiagnosticsFragment extends Fragment {

    public Button backButton;
    public Switch diagnosticsSwitch;
    public Switch crashDataSwitch;
    public TextView privacyLinkText;

    public String firstParam;
    public String secondParam;

    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    public DiagnosticsListener listener;

    public interface DiagnosticsListener {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backButton = getActivity().findViewById(R.id.diagnostics_usage_fragment_button_top_bar_left);
        diagnosticsSwitch = getActivity().findViewById(R.id.diagnostics_usage_fragment_switch_1);
        crashDataSwitch = getActivity().findViewById(R.id.diagnostics_usage_fragment_switch_2);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 2 is the third tab; going back is done by selecting that tab, found
                // through the static MainActivity.mainActivity, rather than by a fragment
                // transaction here.
                TabLayout tabLayout = MainActivity.mainActivity.findViewById(R.id.main_activity_tabLayout);
                TabLayout.Tab tab = tabLayout.getTabAt(2);
                tab.select();

            }
        });

        // setChecked does not fire the OnClickListeners set below, so restoring the saved state
        // writes no preferences and does not touch the collection SDKs.
        diagnosticsSwitch.setChecked(OTPApplication.diagnosticsEnabled);
        crashDataSwitch.setChecked(OTPApplication.crashDataEnabled);

        // OnClickListener runs after the switch has toggled, so isChecked already gives the new
        // state.
        diagnosticsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getDiagnosticsSwitch(DiagnosticsFragment.this).isChecked()){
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
                // Runs after either branch, so the analytics SDK is set from the flag just stored.
                FirebaseAnalytics.getInstance(getActivity()).setAnalyticsCollectionEnabled(OTPApplication.diagnosticsEnabled);
            }
        });

        // Same pattern as the diagnostics switch, with the "crashDataPrivacy" key and the
        // crashDataEnabled flag.
        crashDataSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getCrashDataSwitch(DiagnosticsFragment.this).isChecked()){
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
                // Runs after either branch, so crash reporting is set from the flag just stored.
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(OTPApplication.crashDataEnabled);
            }
        });

        privacyLinkText = getActivity().findViewById(R.id.diagnostics_usage_fragment_privacy_link_text);
        privacyLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrivacyLinkClick(DiagnosticsFragment.this);
            }
        });
    }

    /**
     * Static accessors used by the anonymous listeners through DiagnosticsFragment.this; each
     * returns the field as set in onActivityCreated, null before then.
     */
    public static Switch getDiagnosticsSwitch(DiagnosticsFragment fragment) {
        return fragment.diagnosticsSwitch;
    }
    public static Switch getCrashDataSwitch(DiagnosticsFragment fragment) {
        return fragment.crashDataSwitch;
    }
    public static void onPrivacyLinkClick(DiagnosticsFragment fragment) {
        fragment.openPrivacyPage();
    }


    /**
     * Uses add rather than replace, so this fragment stays in the container under
     * ShowPrivacyFragment; the state becomes SHOW_PRIVACY and DIAGNOSTICS_PAGE is pushed as the
     * page underneath.
     */
    public final void openPrivacyPage() {
        ShowPrivacyFragment fragment = new ShowPrivacyFragment();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.main_activity_content_fragment, fragment, "showPrivacyFragment");
        fragmentTransaction.commit();
        OTPApplication.getInstance().setState(States.State.SHOW_PRIVACY);
        OTPApplication.stateStack.push(States.State.DIAGNOSTICS_PAGE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement DiagnosticsListener; any other context makes attachment fail
        // with a RuntimeException.
        if (context instanceof DiagnosticsListener) {
            listener = (DiagnosticsListener) context;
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
        return inflater.inflate(R.layout.fragment_diagnostics_and_usage, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
