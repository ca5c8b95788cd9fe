/*
 * Settings page that turns remembering of sign-in requests on or off and chooses how long they are
 * remembered. The switch and the duration list both write to the "default" preferences with a
 * synchronous commit. Each value is also mirrored into a static OTPApplication field, and those
 * fields seed the initial UI. The duration is stored as an index into rememberDurations, not as a
 * time value. The back button replaces this page with ChangeUrlFragment and records the change on
 * the application's state stack.
 */
package valreren.com.otpapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import valreren.com.otpapp.DataModel.States;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RememberSignInFragment.RememberSignInListener} interface
 * to handle interaction events.
 */
public class RememberSignInFragment extends Fragment {
    static private final String ARG_FIRST_PARAM = "param1";
    static private final String ARG_SECOND_PARAM = "param2";

    public String firstArgument;
    public String secondArgument;

    public RememberSignInListener listener;

    public ListView requestList;

    public Button backButton;

    public Switch rememberSwitch;

    public RememberSignInFragment() {
        // Required empty public constructor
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
        return inflater.inflate(R.layout.fragment_remember_sign_in_request, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list rows come from OTPApplication.rememberDurations, so a position in this list is
        // exactly the index saved as rememberSignInRequestsDuration.
        final ArrayAdapter durationAdapter = new ArrayAdapter<>(
                this.getActivity(),
                R.layout.remember_sign_in_requests_list_view_item,
                R.id.remember_sign_in_request_list_item_text,
                OTPApplication.getInstance().rememberDurations);

        requestList = this.getActivity().findViewById(R.id.remember_sign_in_request_fragment_list_view);
        backButton = this.getActivity().findViewById(R.id.remember_sign_in_request_fragment_top_bar_button_back);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openUrlFragment(RememberSignInFragment.this);
            }
        });
        rememberSwitch = this.getActivity().findViewById(R.id.remember_sign_in_request_fragment_switch);
        // The switch starts from the static flag, which the handler below keeps equal to the saved
        // preference.
        rememberSwitch.setChecked(OTPApplication.rememberSignInRequests);
        rememberSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click listener runs after the switch has toggled, so isChecked reports the
                // new state. The switch is disabled while the preference is committed and the list
                // updated, then enabled again. Turning it off clears the visible selection but
                // keeps the saved duration index, so turning it on later re-checks the same row.
                if (rememberSwitch.isChecked()) {
                    // Disable Switch
                    rememberSwitch.setEnabled(false);
                    SharedPreferences.Editor editor = OTPApplication.getInstance().getPreferences("default").edit();
                    editor.putBoolean("isRememberSignInRequests", true);
                    editor.commit();
                    OTPApplication.rememberSignInRequests = true;
                    requestList.setEnabled(true);
                    requestList.setItemChecked(OTPApplication.rememberSignInRequestsDuration, true);
                    durationAdapter.notifyDataSetChanged();
                    requestList.setBackgroundColor(Color.WHITE);
                    rememberSwitch.setEnabled(true);
                } else {
                    rememberSwitch.setEnabled(false);
                    SharedPreferences.Editor editor = OTPApplication.getInstance().getPreferences("default").edit();
                    editor.putBoolean("isRememberSignInRequests", false);
                    editor.commit();
                    OTPApplication.rememberSignInRequests = false;
                    requestList.setEnabled(false);
                    requestList.clearChoices();
                    durationAdapter.notifyDataSetChanged();
                    requestList.setBackgroundColor(Color.LTGRAY);
                    rememberSwitch.setEnabled(true);
                }
            }
        });
        requestList.setAdapter(durationAdapter);
        requestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is saved in memory and in preferences under
                // rememberSignInRequestsDuration, so both agree on the next start.
                OTPApplication.rememberSignInRequestsDuration = position;
                SharedPreferences.Editor editor = OTPApplication.getInstance().getPreferences("default").edit();
                editor.putInt("rememberSignInRequestsDuration", position);
                editor.commit();
            }
        });

        // The initial list state matches what the switch handler would set. When off, the list is
        // gray, disabled and unselected. When on, it is white with the saved index checked.
        if (!OTPApplication.rememberSignInRequests) {
            requestList.setBackgroundColor(Color.LTGRAY);
            requestList.setEnabled(false);
            requestList.clearChoices();
            durationAdapter.notifyDataSetChanged();
        } else {
            requestList.setBackgroundColor(Color.WHITE);
            requestList.setItemChecked(OTPApplication.rememberSignInRequestsDuration, true);
            durationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RememberSignInListener, or attachment throws a RuntimeException.
        if (context instanceof RememberSignInListener) {
            listener = (RememberSignInListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Removes the fragment currently in the content container and puts ChangeUrlFragment in its
     * place under the tag "URLFragment". The state then becomes CHANGE_URL_PAGE, and SETTINGS_PAGE
     * is pushed onto stateStack.
     */
    public final void showUrlFragment() {
        ChangeUrlFragment urlFragment = new ChangeUrlFragment();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        Fragment currentFragment = getParentFragmentManager().findFragmentById(R.id.main_activity_content_fragment);
        fragmentTransaction.remove(currentFragment);
        fragmentTransaction.replace(R.id.main_activity_content_fragment, urlFragment, "URLFragment");
        fragmentTransaction.commit();
        OTPApplication.getInstance().setState(States.State.CHANGE_URL_PAGE);
        OTPApplication.stateStack.push(States.State.SETTINGS_PAGE);
    }

    /**
     * Static wrappers and accessors give callers holding an instance access to this fragment's
     * navigation and views.
     */
    public static void openUrlFragment(RememberSignInFragment instance) {
        instance.showUrlFragment();
    }

    public static Switch getRememberSwitch(RememberSignInFragment instance) { return instance.rememberSwitch; }

    public static ListView getRequestList(RememberSignInFragment instance) { return instance.requestList; }


    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface RememberSignInListener {

    }
}
