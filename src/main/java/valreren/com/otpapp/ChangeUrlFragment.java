/*
 * Settings page for viewing and changing the server address used to submit requests, with a link
 * on to the remember-sign-in-requests page. onActivityCreated looks its views up in the host
 * activity, fills the URL field from ServerConfig.submitUrl with "/SubmitRequest" stripped, and
 * wires the listeners. The field stays hidden until eight taps on the page. The edited address is
 * only applied in onDetach: a network URL is stored under "url" in the "URL_UPDATED" preferences
 * and becomes submitUrl again with the suffix, and anything else restores the fixed default.
 * Navigation pairs fragment transactions with OTPApplication's state and stateStack, pushing
 * CHANGE_URL_PAGE when moving forward and popping on back.
 */
package valreren.com.otpapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import valreren.com.otpapp.DataModel.States;

import unnamed.ServerConfig;

public class ChangeUrlFragment extends Fragment {
    public Button editButton;
    public Button backButton;
    public Button signInRequestButton;
    public EditText urlEditText;
    public TextView signInRequestTimeText;
    public TextView topText;
    public RelativeLayout rootLayout;
    /**
     * Counts touch-downs on the root layout; it goes back to 0 on each eighth one, and a new
     * fragment instance starts at 0.
     */
    public int tapCount = 0;

    /**
     * Filled from the "param1" and "param2" arguments in onCreate when arguments were supplied;
     * they stay null otherwise.
     */
    public String firstParam;
    public String secondParam;

    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    public ChangeUrlListener listener;

    public interface ChangeUrlListener {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Init Views
        backButton = getActivity().findViewById(R.id.change_url_fragment_top_bar_button_back);
        editButton = getActivity().findViewById(R.id.change_url_fragment_top_bar_edit);
        urlEditText = getActivity().findViewById(R.id.change_url_fragment_url_edit_text);
        topText = getActivity().findViewById(R.id.change_url_fragment_top_text);
        // replaceAll removes every "/SubmitRequest", so a stored "<base>/SubmitRequest" shows as
        // "<base>"; onDetach appends the suffix again.
        urlEditText.setText(ServerConfig.submitUrl.replaceAll("/SubmitRequest", ""));
        signInRequestButton = getActivity().findViewById(R.id.change_url_fragment_set_sign_in_request_button);
        signInRequestTimeText = getActivity().findViewById(R.id.change_url_fragment_sign_in_request_time_text);
        rootLayout = getActivity().findViewById(R.id.onTopMainLayOut);

        // rememberSignInRequestsDuration must be a valid index into rememberDurations. It is only
        // read while the option is enabled.
        if(OTPApplication.rememberSignInRequests){
            signInRequestTimeText.setText(OTPApplication.getInstance().rememberDurations[OTPApplication.rememberSignInRequestsDuration]);
        }else{
            signInRequestTimeText.setText("Disabled");
        }

        // Eight taps on the page reveal the URL field
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent ev) {
                // Only ACTION_DOWN counts, so one tap with its move and up events advances the
                // counter by one.
                if(ev.getAction() == MotionEvent.ACTION_DOWN){
                    tapCount++;
                    if(tapCount == 8){
                        tapCount = 0;
                        topText.setVisibility(View.VISIBLE);
                        urlEditText.setVisibility(View.VISIBLE);
                    }
                }
                // Returning true consumes each event on the root layout, so it keeps getting the
                // rest of every gesture.
                return true;
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the field, the in-memory submitUrl (with the suffix) and the stored "url"
                // together; commit writes to disk before returning.
                urlEditText.setText("https://otp.server.example:8443");
                ServerConfig.submitUrl = "https://otp.server.example:8443/SubmitRequest";
                SharedPreferences sharedPreferences = OTPApplication.getInstance().getPreferences("URL_UPDATED");
                SharedPreferences.Editor update = sharedPreferences.edit();
                update.putString("url", "https://otp.server.example:8443");
                update.commit();
            }
        });



        //Setup Views Listeners
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                SettingsFragment fragment = new SettingsFragment();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // The current occupant of the content container is removed and SettingsFragment
                // put in its place within one transaction.
                fragmentTransaction.remove(getParentFragmentManager().findFragmentById(R.id.main_activity_content_fragment));
                fragmentTransaction.replace(R.id.main_activity_content_fragment, fragment, "settingFragment");
                fragmentTransaction.commit();
                OTPApplication.getInstance().setState(States.State.SETTINGS_PAGE);
                // Drops the top entry of the shared state stack, so each back press here consumes
                // one stacked state.
                OTPApplication.stateStack.pop();
                // Hide the keyboard
                if (v != null) {
                    // v is the back button, so its window token identifies the window whose
                    // keyboard is hidden.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });
        signInRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showRememberSignInRequests();
            }
        });

        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Scans backwards from the end and deletes only the last space or newline found;
                // text with neither is left alone, which ends the chain of repeat calls. Example:
                // "a b\n" loses "\n" on the first call and " " on the second, leaving "ab".
                int len = editable.length();
                for (int i = len; i > 0; i--) {
                    if (editable.subSequence(i-1, i).toString().equals("\n") || editable.subSequence(i-1, i).toString().equals(" ")) {
                        // the replace calls this watcher again, which removes the rest
                        editable.replace(i-1, i, "");
                        break;
                    }
                }
            }
        });

    }


    /**
     * Puts RememberSignInFragment in the content container, sets REMEBER_SIGN_IN_REQUESTS_PAGE as
     * the state and pushes CHANGE_URL_PAGE onto stateStack as the page left behind.
     */
    public void showRememberSignInRequests(){

        RememberSignInFragment fragment = new RememberSignInFragment();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.remove(getParentFragmentManager().findFragmentById(R.id.main_activity_content_fragment));
        fragmentTransaction.replace(R.id.main_activity_content_fragment, fragment, "rememberSignInRequestFragment");
        fragmentTransaction.commit();
        OTPApplication.getInstance().setState(States.State.REMEBER_SIGN_IN_REQUESTS_PAGE);
        OTPApplication.stateStack.push(States.State.CHANGE_URL_PAGE);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ChangeUrlListener; any other context makes attachment fail with
        // a RuntimeException.
        if (context instanceof ChangeUrlListener) {
            listener = (ChangeUrlListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_url, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        if(URLUtil.isNetworkUrl(urlEditText.getText().toString())){
            SharedPreferences sharedPreferences = OTPApplication.getInstance().getPreferences("URL_UPDATED");
            SharedPreferences.Editor update = sharedPreferences.edit();
            update.putString("url", urlEditText.getText().toString());
            update.commit();
            // Appending "/SubmitRequest" reverses the stripping done when the field was filled.
            ServerConfig.submitUrl = urlEditText.getText().toString()+"/SubmitRequest";
        }else{
            urlEditText.setText("https://otp.server.example:8443");
            ServerConfig.submitUrl = "https://otp.server.example:8443/SubmitRequest";
            SharedPreferences sharedPreferences = OTPApplication.getInstance().getPreferences("URL_UPDATED");
            SharedPreferences.Editor update = sharedPreferences.edit();
            update.putString("url", "https://otp.server.example:8443");
            update.commit();
            // The default is stored first and the toast then tells the user that the typed text
            // was rejected.
            Toast.makeText(getActivity(), "Not a Valid URL", Toast.LENGTH_LONG).show();
        }
    }
}
