/*
 * Drives one six-digit passcode screen that serves login, registration (enter then repeat),
 * passcode change (old, new, verify new) and bypass verification, picking labels and actions from
 * the application's shared state. Keystrokes go only to a hidden EditText; six EditText dots show
 * progress and swallow touches. When the sixth character arrives, a text watcher dispatches on the
 * state: it checks the passcode through the application, stores entries on the application, sets
 * the next state and swaps in a fresh instance of this fragment. That new instance reads the state
 * in onCreateView, so the state must be set before the swap. The "default" preferences hold the
 * passcode hash, isRegistered, isByPass and isFirstUse.
 */
package valreren.com.otpapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import valreren.com.otpapp.DataModel.States;

import unnamed.ListenerCountDownTimer;
import unnamed.CountDownListener;

/**
 * A passcode input to switch between passcode screens
 */
public class PasscodeInputFragment extends Fragment implements CountDownListener {

    public String firstArgument;
    public String secondArgument;
    public PasscodeInputListener listener;

    // fragment fields
    public Button topBarLeftButton;
    public Button topBarRightButton;
    public TextView topBarTitle;
    public TextView passcodeTitle;
    public RelativeLayout outerLayout;
    public EditText firstDot;
    public EditText secondDot;
    public EditText thirdDot;
    public EditText fourthDot;
    public EditText fifthDot;
    public EditText sixthDot;
    /**
     * The only view that receives typed characters; the length of its text decides which dots are
     * filled and when the passcode is acted on.
     */
    public EditText hiddenInput;
    public OTPApplication app;
    /**
     * Created and started in onActivityCreated. While it runs, each tick forces the soft keyboard
     * up for hiddenInput, and onCountDownFinish cancels it.
     */
    public ListenerCountDownTimer countDownTimer;
    /**
     * Both this field and tabLayoutContainer are looked up from main_activity_tabLayout_container,
     * so they refer to the same activity view.
     */
    public LinearLayout tabBarContainer;
    public LinearLayout tabLayoutContainer;

    // required empty constructor
    public PasscodeInputFragment() {
    }

    // function to rest app, clear storage
    public void resetApp(){

        // clear pref
        SharedPreferences.Editor e = app.getPreferences("default").edit();
        // Only these two keys are overwritten, not removed. Other keys in "default", such as
        // isFirstUse and isByPass, keep their values through a reset.
        e.putBoolean("isRegistered", false);
        e.putString("passcode", "");
        e.commit();

        // clear account pref
        SharedPreferences.Editor eAC = app.getPreferences("ACC_PREF_UPDATED").edit();
        // The account and issuer stores are cleared whole. commit writes synchronously, so the
        // data is gone before the register cover replaces this screen.
        eAC.clear();
        eAC.commit();

        // clear issuer pref
        SharedPreferences.Editor eI = app.getPreferences("ISSUER_PREF_UPDATED").edit();
        eI.clear();
        eI.commit();

        // close soft keyboard
        // get the focus view
        View view = getActivity().getCurrentFocus();
        // getCurrentFocus returns null when nothing has focus, and then there is no window token
        // to hide the keyboard from.
        if(view != null){

            // close keyboard
            InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }

        // tabLayoutContainer is assigned in onActivityCreated, so a reset only works once that
        // callback has run.
        tabLayoutContainer.setVisibility(View.GONE);
        // The cover swap sets REGISTER_PAGE and empties the state stack. The application reload
        // follows it, so it reads the preference stores already wiped above.
        showRegisterCoverFragment();
        app.reloadPreferences();
    }


    // add listener
    public interface PasscodeInputListener {
        // fragment interactions
    }


    /**
     * The hosting context must implement PasscodeInputListener. Any other host throws a
     * RuntimeException at attach time, so the fragment never runs without it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PasscodeInputListener) {
            listener = (PasscodeInputListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * The application singleton is cached here because onCreateView reads its state straight away
     * to choose labels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // assign arguments
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }

        // get the instance of the application
        app = OTPApplication.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // inflate the layout for the fragment
        View view = inflater.inflate(R.layout.fragment_passcode_input, container, false);

        // get components
        topBarLeftButton = view.findViewById(R.id.passcode_input_fragment_button_top_bar_left);
        topBarRightButton = view.findViewById(R.id.passcode_input_fragment_button_top_bar_right);
        topBarTitle = view.findViewById(R.id.passcode_input_fragment_top_bar_title);
        passcodeTitle = view.findViewById(R.id.passcode_input_fragment_passcode_title);
        outerLayout = view.findViewById(R.id.passcode_input_fragment_outter_layout);
        // Enabled so taps on the root reach its click listener. showFirstPrivacy and
        // showRegisterCoverFragment disable it when leaving this screen.
        outerLayout.setEnabled(true);

        firstDot = view.findViewById(R.id.passcode_input_fragment_image_button_1);
        secondDot = view.findViewById(R.id.passcode_input_fragment_image_button_2);
        thirdDot = view.findViewById(R.id.passcode_input_fragment_image_button_3);
        fourthDot = view.findViewById(R.id.passcode_input_fragment_image_button_4);
        fifthDot = view.findViewById(R.id.passcode_input_fragment_image_button_5);
        sixthDot= view.findViewById(R.id.passcode_input_fragment_image_button_6);
        // block the pointer input
        firstDot.setOnTouchListener(new View.OnTouchListener() {

            // Returning true consumes every touch on a dot, so the dots never take focus or open
            // their own input. Typing reaches hiddenInput alone. The same listener is repeated for
            // the other five dots.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        secondDot.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        thirdDot.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        fourthDot.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        fifthDot.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        sixthDot.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        //if not in register_repeat state
        if ( app.getState() != States.State.REGISTER_REPEAT_PAGE) {
            if (app.getState() == States.State.VERIFY_PASSCODE){

            }
        }

        // add click listener to outer layout, as root layout trigger keyboard
        outerLayout.setOnClickListener(new View.OnClickListener() {
            // A tap anywhere on the root layout reopens the keyboard for hiddenInput. hiddenInput
            // is assigned further down, but it is only read when a click happens, after
            // onCreateView has finished.
            @Override
            public void onClick(View v) {
                InputMethodManager imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(hiddenInput, InputMethodManager.SHOW_FORCED);

            }
        });

        // hidden edit text that takes the passcode
        hiddenInput = view.findViewById(R.id.fragment_passcode_input_invisible_edit_text);

        // show fragment depending on state
        updateUiForState();
        return view;
    }




    // update UI for correct state
    public final void updateUiForState() {

        // These are separate ifs, but none of the show methods changes the state, so at most one
        // branch runs. Any other state, such as ACCOUNTS_PAGE, keeps the layout's default labels
        // and attaches no top-bar listeners.
        if ( app.getState() == States.State.LOGIN_PAGE) {
            showLoginUi();
        }

        if ( app.getState() == States.State.REGISTER_PAGE) {
            showRegisterUi();
        }

        if ( app.getState() == States.State.REGISTER_REPEAT_PAGE) {
            showRegisterRepeatUi();
        }

        if ( app.getState() == States.State.CHANGE_PASSCODE_INPUT_OLD) {
            showChangePasscodeOldUi();
        }

        if ( app.getState() == States.State.CHANGE_PASSCODE_INPUT_NEW) {
            showChangePasscodeNewUi();
        }

        if ( app.getState() == States.State.CHANGE_PASSCODE_VERIFY_NEW) {
            showChangePasscodeVerifyUi();
        }

        if ( app.getState() == States.State.VERIFY_PASSCODE) {
            showVerifyPasscodeUi();
        }

    }


    /**
     * Login mode: the right button leaves for the fingerprint login screen and the left button
     * offers a full reset behind a confirmation dialog.
     */
    public final void showLoginUi(){

        topBarTitle.setText(R.string.login_fragment_title);
        topBarLeftButton.setText(R.string.login_fragment_top_bar_button_left);
        topBarRightButton.setText(R.string.login_fragment_top_bar_button_right);
        passcodeTitle.setText(R.string.login_fragment_passcode_title);

        // click listener, close keyboard
        topBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close soft keyboard
                // get the focus view
                View view = getActivity().getCurrentFocus();
                if(view != null){

                    // close keyboard
                    InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                // Replaces this screen with FingerprintLoginFragment and sets LOGIN_PAGE.
                showLoginFragment();



            }
        });

        // click left - reset call
        topBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button runs resetApp. Cancelling dismisses the dialog and
                // changes nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.setting_fragment_reset_title));
                builder.setMessage(getString(R.string.setting_fragment_reset_message))
                        .setPositiveButton(getString(R.string.reset_alert_pos_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                resetApp();

                            }
                        })
                        .setNegativeButton(getString(R.string.reset_alert_neg_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // show the alert
                builder.create().show();
            }
        });

    }


    /**
     * Register mode sets a click action only on the right button, which returns to the register
     * cover. The left button gets a label here but no listener.
     */
    public final void showRegisterUi(){

        topBarTitle.setText(R.string.register_repeat_fragment_top_bar_title);
        topBarRightButton.setText(R.string.register_fragment_top_bar_right);
        topBarLeftButton.setText(R.string.register_fragment_top_bar_left);
        passcodeTitle.setText(R.string.register_fragment_passcode_title);

        // click listener, close keyboard
        topBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // close soft keyboard
                // get the focus view
                View view = getActivity().getCurrentFocus();
                if(view != null){

                    // close keyboard
                    InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                showRegisterCoverFragment();
            }
        });

    }


    /**
     * Repeat mode leaves passcodeTitle at whatever the layout defines. The left button restarts
     * the first entry.
     */
    public final void showRegisterRepeatUi(){


        topBarTitle.setText(R.string.register_repeat_fragment_top_bar_title);
        topBarLeftButton.setText(R.string.register_repeat_fragment_top_bar_left);
        topBarRightButton.setText(R.string.register_repeat_fragment_top_bar_right);
        // click listener, close keyboard
        topBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // close soft keyboard
                // get the focus view
                View view = getActivity().getCurrentFocus();
                if(view != null){

                    // close keyboard
                    InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                showRegisterCoverFragment();
            }
        });

        // The state goes back to REGISTER_PAGE before the swap, because the new instance picks its
        // labels from the state. Any newPasscode already stored on the application is replaced on
        // the next full entry.
        topBarLeftButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // go back to first input
                app.setState(States.State.REGISTER_PAGE);
                showPasscodeInput();

            }
        });
    }


    /**
     * Entering the old passcode: the left button is blanked and gets no listener, and the right
     * button abandons the change and returns to settings.
     */
    public final void  showChangePasscodeOldUi(){

        topBarTitle.setText(R.string.change_passcode_fragment_top_bar_title);
        topBarLeftButton.setText("");
        topBarRightButton.setText(R.string.change_passcode_fragment_top_bar_right);
        passcodeTitle.setText(R.string.change_passcode_fragment_passcode_title);

        topBarRightButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // close soft keyboard
                // get the focus view
                View view = getActivity().getCurrentFocus();
                if(view != null){

                    // close keyboard
                    InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                showSettings();
            }
        });

    }


    /**
     * Entering the new passcode: as in the old-passcode step, only the right button acts, and it
     * returns to settings.
     */
    public final void showChangePasscodeNewUi(){

        topBarTitle.setText(R.string.change_passcode_fragment_input_new_top_bar_title);
        topBarRightButton.setText(R.string.change_passcode_fragment_input_new_top_bar_right);
        passcodeTitle.setText(R.string.change_passcode_fragment_input_new_passocde_title);
        topBarLeftButton.setText("");
        topBarRightButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // close soft keyboard
                // get the focus view
                View view = getActivity().getCurrentFocus();
                if(view != null){

                    // close keyboard
                    InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                showSettings();
            }
        });

    }


    public final void showChangePasscodeVerifyUi(){

        topBarTitle.setText(R.string.change_passcode_fragment_verify_new_top_bar_title);
        topBarRightButton.setText(R.string.change_passcode_fragment_verify_new_top_bar_right);
        topBarLeftButton.setText(R.string.change_passcode_fragment_verify_new_top_bar_left);
        passcodeTitle.setText(R.string.change_passcode_fragment_verify_new_passcode_title);
        // Goes back one step to re-enter the new passcode. The state is set first so the fresh
        // instance shows the input-new labels.
        topBarLeftButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // go back to first input
                app.setState(States.State.CHANGE_PASSCODE_INPUT_NEW);
                showPasscodeInput();

            }
        });

        topBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // close soft keyboard
                // get the focus view
                View view = getActivity().getCurrentFocus();
                if(view != null){

                    // close keyboard
                    InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                showSettings();
            }
        });

    }

    /**
     * The bypass check reuses the login passcode title, and its right button returns to settings
     * without verifying anything.
     */
    public final void showVerifyPasscodeUi(){

        topBarTitle.setText(R.string.verify_passcode_fragment_top_bar_title);
        topBarLeftButton.setText("");
        topBarRightButton.setText(R.string.change_passcode_fragment_top_bar_right);
        passcodeTitle.setText(R.string.login_fragment_passcode_title);
        topBarRightButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                //close soft keyboard
                //get the focus view
                View view = getActivity().getCurrentFocus();
                if(view != null){
                    //close keyboard
                    InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                showSettings();
            }
        });
    }

    /**
     * show next fragment
     */
    public void showPasscodeInput() {

        // fragment in the main activity this(fragment) sits inside.
        PasscodeInputFragment fragment = new PasscodeInputFragment();

        // replace fragment - transaction needs a fragment manger from the PARENT fragment (the one this is embedded into).
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();

        transaction.replace(R.id.main_activity_content_fragment, fragment, "PasscodeInputFragment");

        transaction.commit();

    }

    // check bypass passcode
    // check passcode
    public final void checkBypassPasscode(String pass){

        if(app.verifyPasscode(pass)){
            // close soft keyboard
            // get the focus view
            View view = getActivity().getCurrentFocus();
            if(view != null){

                // close keyboard
                InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            //set by pass to equal to true
            SharedPreferences.Editor editor = app.getPreferences("default").edit();
            // commit writes synchronously, so the flag is stored before the settings screen is
            // created.
            editor.putBoolean("isByPass",true);
            editor.commit();

            showSettings();

        } else {
            //Wrongpassword
            //close the soft keyboard and show error message
            //go back to settings

            // get the focus view
            View view = getActivity().getCurrentFocus();
            if(view != null){

                // close keyboard
                InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            Toast.makeText(getActivity(), "Wrong Passcode.", Toast.LENGTH_LONG).show();
            showSettings();
        }

    }

    /**
     * verify the login passcode
     * @param pass - passcode to verify
     */
    public final void verifyLoginPasscode(String pass) {
        // check passcode,
        if (app.verifyPasscode(pass)){

            // correct, move to account
            // close soft keyboard
            // get the focus view
            View view = getActivity().getCurrentFocus();
            if (view != null){
                // close keyboard
                InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            broadcastSwapToAccount();
            app.setState(States.State.ACCOUNTS_PAGE);
        } else {
            // incorrect
            // remove keyboard
            View view = getActivity().getCurrentFocus();
            if(view != null){
                // close keyboard
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            Toast.makeText(getActivity(), "Wrong Passcode.", Toast.LENGTH_LONG).show();
            showLoginFragment();
            // showLoginFragment already sets LOGIN_PAGE when its transaction starts. This line
            // sets it again even if that block threw and swallowed a NullPointerException.
            app.setState(States.State.LOGIN_PAGE);
        }
    }

    // check passcode
    public final void checkPasscodeMatch() {

        SharedPreferences.Editor editor = app.getPreferences("default").edit();

        // check for match
        if (app.newPasscode.equals(app.repeatPasscode)) {

            // store the password hashed and move to accounts page
            editor.putString("passcode", OTPApplication.hashPasscode(app.newPasscode));
            // Both values are written in one commit, so the hash and the registered flag are
            // stored together.
            editor.putBoolean("isRegistered", true);
            editor.commit();
            // Uses a separate editor and commit, after the passcode has already been stored.
            setByPassEnabled(false);
            // Reloaded after both commits, so the application sees the new hash and flags.
            app.reloadPreferences();

            // show the privacy page on first use
            if(OTPApplication.isFirstUse){
                // On first use the privacy screen comes next. Otherwise the accounts broadcast is
                // sent, in the passcode-change flow too.
                showFirstPrivacy();
            } else {
                broadcastSwapToAccount();
                app.setState(States.State.ACCOUNTS_PAGE);
            }

        } else {

            // move back to first input, of the passcode change when that is what failed
            app.setState(app.getState() == States.State.CHANGE_PASSCODE_VERIFY_NEW ? States.State.CHANGE_PASSCODE_INPUT_NEW : States.State.REGISTER_PAGE);
            showPasscodeInput();
            // FragmentTransaction.commit is asynchronous, so this fragment is still attached and
            // getActivity still returns the activity when the toast is built.
            Toast.makeText(getActivity(), "Passcode deos not match the repeat.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the privacy screen once. isFirstUse is cleared both in the static field and in the
     * "default" preferences, so neither this session nor a later start sees it set. The state
     * becomes FIRST_PRIVACY, and LOGIN_COVER_PAGE is pushed onto the shared state stack.
     */
    public final void showFirstPrivacy(){
        FirstPrivacyFragment privacy = new FirstPrivacyFragment();
        // replace fragment - transaction needs a fragment manger from the PARENT fragment (the one this is embedded into).
        try{
            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.main_activity_content_fragment, privacy);
            transaction.commit();
            OTPApplication.isFirstUse = false;
            SharedPreferences.Editor editor = OTPApplication.getInstance().getPreferences("default").edit();
            editor.putBoolean("isFirstUse",false);
            editor.commit();
            outerLayout.setEnabled(false);
            // change state
            app.setState(States.State.FIRST_PRIVACY);
            OTPApplication.stateStack.push(States.State.LOGIN_COVER_PAGE);

        } catch (NullPointerException npe) {
        }
    }

    public final void showLoginFragment(){

        FingerprintLoginFragment loginFragment = new FingerprintLoginFragment();
        // replace fragment - transaction needs a fragment manger from the PARENT fragment (the one this is embedded into).
        try{
            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.main_activity_content_fragment, loginFragment);
            transaction.commit();
            // change state
            app.setState(States.State.LOGIN_PAGE);

        } catch (NullPointerException npe) {
        }
    }

    // replace this fragment with the register cover, back to the register state
    private void showRegisterCoverFragment() {
        try {
            RegisterCoverFragment coverFragment = new RegisterCoverFragment();
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.main_activity_content_fragment, coverFragment);
            transaction.commit();
            outerLayout.setEnabled(false);
            app.setState(States.State.REGISTER_PAGE);
            OTPApplication.stateStack.clear();
        } catch (NullPointerException npe) {
        }
    }

    //Set a boolean=false, if true, bypass passcode settings
    public final void setByPassEnabled(boolean enabled){
        SharedPreferences.Editor editor = app.getPreferences("default").edit();
        editor.putBoolean("isByPass",enabled);
        editor.commit();
    }

    /**
     * Sets SETTINGS_PAGE and makes the tab bar visible again; onActivityCreated hid it on the way
     * into this screen. The tag "settingFragment" lets the replaced fragment be found by tag.
     */
    public void showSettings(){

        try {

            // create new instance
            SettingsFragment fragment = new SettingsFragment();
            FragmentManager fragmentManager = getParentFragmentManager();

            // replace fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.main_activity_content_fragment, fragment, "settingFragment");

            transaction.commit();
            app.setState(States.State.SETTINGS_PAGE);

            //show tabBar
            tabBarContainer.setVisibility(View.VISIBLE);

        } catch (NullPointerException npe) {
        }
    }

    /**
     * The action "swaptoAccount" must match the receiver's filter exactly. LocalBroadcastManager
     * delivers only to receivers registered in this process.
     */
    public void broadcastSwapToAccount() {
        Intent accIntent = new Intent("swaptoAccount");

        // broadcast on the account fragment as well
        accIntent.setPackage("valreren.com.otpapp");

        // send the intent to the account page receiver
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(accIntent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is dropped here after super.onDetach.
        listener = null;

        // close keyboard
        InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses hiddenInput's window token rather than the focused view, because the keyboard was
        // forced up for hiddenInput.
        imm.hideSoftInputFromWindow(hiddenInput.getWindowToken(), 0);


    }


    /**
     * Runs after onCreateView, so hiddenInput and the dots are bound. It also needs the activity's
     * own views, which is why the header and tab bar work happens here rather than in
     * onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        //Remove the custom header
        TextView mTitle = getActivity().findViewById(R.id.main_activity_title);
        // The header is hidden before its text is set, so the new text is not shown on this
        // screen.
        mTitle.setVisibility(View.GONE);
        mTitle.setText("Add Account");

        //show the tabBar container
        tabBarContainer = getActivity().findViewById(R.id.main_activity_tabLayout_container);
        //get the bottom button and hide it
        tabLayoutContainer = getActivity().findViewById(R.id.main_activity_tabLayout_container);
        // tabLayoutContainer is the same view as tabBarContainer, and showSettings makes it
        // visible again.
        tabLayoutContainer.setVisibility(View.GONE);

        // Focus is requested before the timer starts, so the forced keyboard is bound to
        // hiddenInput.
        hiddenInput.requestFocus();
        countDownTimer = new ListenerCountDownTimer(500L, 5L, this);
        countDownTimer.start();

        // The first dot's layout background is captured as the empty-dot drawable. Every dot is
        // reset to it when its position is not yet reached.
        final Drawable background=firstDot.getBackground();
        hiddenInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // A length of n fills dot n and resets dot n+1 to empty, which covers both typing
                // and a single deletion. Example: going from 3 to 2 characters keeps dot 2 filled
                // and empties dot 3. Length 0 empties dot 1, and lengths above six match no
                // branch.
                if(hiddenInput.getText().toString().length()==0){
                    firstDot.setBackground(background);
                }else if(hiddenInput.getText().toString().length()==1){
                    firstDot.setBackground(getResources().getDrawable(R.mipmap.register_password_dot));
                    secondDot.setBackground(background);
                }else if(hiddenInput.getText().toString().length()==2){
                    secondDot.setBackground(getResources().getDrawable(R.mipmap.register_password_dot));
                    thirdDot.setBackground(background);
                }else if(hiddenInput.getText().toString().length()==3){
                    thirdDot.setBackground(getResources().getDrawable(R.mipmap.register_password_dot));
                    fourthDot.setBackground(background);
                }else if(hiddenInput.getText().toString().length()==4){
                    fourthDot.setBackground(getResources().getDrawable(R.mipmap.register_password_dot));
                    fifthDot.setBackground(background);
                }else if(hiddenInput.getText().toString().length()==5){
                    fifthDot.setBackground(getResources().getDrawable(R.mipmap.register_password_dot));
                    sixthDot.setBackground(background);
                }else if(hiddenInput.getText().toString().length()==6){
                    sixthDot.setBackground(getResources().getDrawable(R.mipmap.register_password_dot));
                    // The full six-character passcode is acted on according to the current state.
                    // Only one branch runs per change.
                    if (app.getState() == States.State.LOGIN_PAGE) {
                        verifyLoginPasscode(hiddenInput.getText().toString());
                    }

                    // check for next state
                    else if (app.getState() == States.State.REGISTER_PAGE) {
                        // The first entry is stored on the application, because this fragment is
                        // replaced and only the application keeps it until the repeat step.
                        app.newPasscode = hiddenInput.getText().toString();

                        // move to re-register
                        app.setState(States.State.REGISTER_REPEAT_PAGE);
                        showPasscodeInput();
                    } else if(app.getState() == States.State.REGISTER_REPEAT_PAGE){
                        // save repeat passcode and do comparison
                        app.repeatPasscode = hiddenInput.getText().toString();
                        // Compares the two entries and moves on. The keyboard is then closed for
                        // whatever view holds focus.
                        checkPasscodeMatch();
                        // close soft keyboard
                        // get the focus view
                        View view = getActivity().getCurrentFocus();
                        if(view != null){

                            // close keyboard
                            InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }

                    else if (app.getState() == States.State.CHANGE_PASSCODE_INPUT_OLD) {
                        // save old passcode and check it
                        app.oldPasscode = hiddenInput.getText().toString();
                        // The old entry is checked against the stored passcode. Only a match moves
                        // to choosing a new one, and a failure shows a toast and returns to
                        // settings.
                        if (app.verifyPasscode(app.oldPasscode)) {
                            app.setState(States.State.CHANGE_PASSCODE_INPUT_NEW);
                            showPasscodeInput();
                        }
                        else {// Not allowed to change
                            // close soft keyboard
                            // get the focus view
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                // close keyboard
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                            Toast.makeText(getActivity(), "Login Failed.", Toast.LENGTH_LONG).show();
                            showSettings();
                        }
                    } else if (app.getState() == States.State.CHANGE_PASSCODE_INPUT_NEW) {

                        // Reuses newPasscode, the same field as registration, so
                        // checkPasscodeMatch serves both flows.
                        app.newPasscode = hiddenInput.getText().toString();

                        // move to re-register
                        app.setState(States.State.CHANGE_PASSCODE_VERIFY_NEW);
                        showPasscodeInput();
                    } else if (app.getState() == States.State.CHANGE_PASSCODE_VERIFY_NEW) {
                        // save repeat passcode and do comparison
                        app.repeatPasscode = hiddenInput.getText().toString();
                        checkPasscodeMatch();
                        // close soft keyboard
                        // get the focus view
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {

                            // close keyboard
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    } else if (app.getState() == States.State.VERIFY_PASSCODE) {
                        // The entry is checked for bypass in VERIFY_PASSCODE. That check ends on
                        // settings whether it passes or fails.
                        checkBypassPasscode(hiddenInput.getText().toString());
                    }
                }
            }
        });

    }

    @Override
    public void onCountDownFinish() {
        // Ends the keyboard-forcing ticks.
        countDownTimer.cancel();
    }

    @Override
    public void onCountDownTick(long millisUntilFinished) {
        // show the keyboard for the hidden input
        if (hiddenInput !=null && getActivity() != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(hiddenInput, InputMethodManager.SHOW_FORCED);
        }

    }
}
