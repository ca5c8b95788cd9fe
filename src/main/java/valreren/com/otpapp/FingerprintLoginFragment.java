/*
 * Runs the login cover page. When fingerprint login is on and OTPApplication reports it available,
 * the sign-in button and switch are hidden and a BiometricPrompt bound to a Signature is shown.
 * Otherwise the user taps sign-in to reach the passcode page, or flips the switch to enable
 * fingerprint. Prompt results reach onAuthenticationError and onAuthenticationSucceeded through
 * BiometricAuthCallback, and lead to a local "swaptoAccount" broadcast, the passcode page, or the
 * controls shown again. onCreate must run first, since it builds the callback, signature, handler
 * and runnable used later. Session flags, stateStack and the fingerprint flags are OTPApplication
 * statics shared with other pages.
 */
package valreren.com.otpapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;

import valreren.com.otpapp.DataModel.States;

import java.security.Signature;
import java.util.concurrent.Executor;

import unnamed.BiometricAuthCallback;
import unnamed.BiometricAuthListener;
import unnamed.SignatureProvider;

public class FingerprintLoginFragment
    extends Fragment
    implements BiometricAuthListener {
    /**
     * Created in onCreate on the main thread and used to post fingerprintRunnable once the
     * controls are set up.
     */
    public Handler handler;
    public OTPApplication app;
    public Button signInButton;
    public Switch fingerprintSwitch;
    public TextView brandingText;
    public FingerprintLoginFragment.LoginFragmentListener listener;
    /**
     * Dropped and rebuilt together with biometricPrompt on every setupBiometricPrompt call.
     */
    public BiometricPrompt.PromptInfo promptInfo;
    public BiometricPrompt biometricPrompt;
    public BiometricAuthCallback authCallback;
    /**
     * Obtained in onCreate before any prompt is built; each authenticate call wraps it in a
     * CryptoObject.
     */
    public Signature signature;
    public Runnable fingerprintRunnable;

    public String mParam1;

    public String mParam2;


    public static final String logTag = "FingerprintLoginFragment";

    public FingerprintLoginFragment() {
    }


    /**
     * The callback is created before super.onCreate and before setupBiometricPrompt, so the prompt
     * never starts without one. Each visit also resets the session and clears stateStack, so
     * navigation history starts from this page.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (this.authCallback == null) {
            this.authCallback = new BiometricAuthCallback(this);
        }

        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.mParam1 = this.getArguments().getString("param1");
            this.mParam2 = this.getArguments().getString("param2");
        }

        this.app = OTPApplication.getInstance();
        OTPApplication.sessionActive = false;
        OTPApplication.sessionItems.clear();
        this.handler = new Handler();
        // Posted by the cover page to start the biometric prompt, unless onCreate already started it.
        this.fingerprintRunnable = new Runnable() {
            public void run() {
                if (FingerprintLoginFragment.this.biometricPrompt == null) {
                    FingerprintLoginFragment.this.setupBiometricPrompt();
                }
            }
        };
        // Fetched before the setupBiometricPrompt call below, because that call passes this
        // signature to authenticate.
        this.signature = SignatureProvider.getSignature(this.getActivity());
        if (this.app.getSettings().isFingerPrintOn()) {
            this.setupBiometricPrompt();
        }

        OTPApplication.stateStack.clear();
    }


    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_cover, container, false);
    }

    /**
     * Finds the button and switch through the activity, so the cover layout must already be
     * attached there. With fingerprint on and available, the controls are hidden and the prompt is
     * posted. With fingerprint on but unavailable, the setting is turned off both in the "default"
     * preferences and in the settings object.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setupBrandingText();
        this.signInButton = this.getActivity().findViewById(R.id.fragment_login_cover_sign_in_button);
        this.fingerprintSwitch = this.getActivity().findViewById(R.id.login_fragment_switch);
        if (this.app.getSettings().isFingerPrintOn()) {
            if (OTPApplication.isFingerprintAvailable) {
                this.signInButton.setVisibility(View.GONE);
                this.fingerprintSwitch.setVisibility(View.GONE);
                // Posted rather than run directly, so the prompt starts after this method returns
                // and the click listeners below are in place.
                this.handler.post(this.fingerprintRunnable);
            } else {
                SharedPreferences prefs = this.app.getPreferences("default");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isFingerPrintOn", false);
                editor.commit();
                this.app.getSettings().setIsFingerPrintOn(false);
                this.fingerprintSwitch.setChecked(false);
            }
        }

        this.signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FingerprintLoginFragment.handleSignIn(FingerprintLoginFragment.this);
            }
        });
        // Turning the switch on enables fingerprint only when hardware support, enrolled
        // fingerprints, the USE_FINGERPRINT permission and isFingerprintAvailable all hold. Each
        // failing check unchecks the switch, and every failing check except the permission one
        // also shows a dialog. Only the fully passing path writes true to preferences and posts
        // the prompt.
        this.fingerprintSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (fingerprintSwitch.isChecked()) {
                    FingerprintLoginFragment.getLogTag();
                    FingerprintLoginFragment.getLogTag();
                    String.format("SDK_INT = %d, isHardWareSupportFingerPrint = %b", Build.VERSION.SDK_INT, OTPApplication.isHardwareSupportFingerPrint);
                    if (OTPApplication.isHardwareSupportFingerPrint) {
                        if (OTPApplication.hasEnrolledFingerprints) {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                                fingerprintSwitch.setChecked(false);
                            } else {
                                if (OTPApplication.isFingerprintAvailable) {
                                    SharedPreferences prefs = app.getPreferences("default");
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("isFingerPrintOn", true);
                                    editor.commit();
                                    signInButton.setVisibility(View.GONE);
                                    fingerprintSwitch.setVisibility(View.GONE);
                                    handler.post(fingerprintRunnable);
                                } else {
                                    (new AlertDialog.Builder(getActivity())).setTitle("No Fingerprint Registered").setMessage(R.string.need_register_fingerprint).setPositiveButton("Cancel", null).show();
                                    fingerprintSwitch.setChecked(false);
                                }
                            }
                        } else {
                            (new AlertDialog.Builder(getActivity())).setTitle("No Fingerprint Registered").setMessage(R.string.need_register_fingerprint).setPositiveButton("Cancel", null).show();
                            fingerprintSwitch.setChecked(false);
                        }
                    } else {
                        fingerprintSwitch.setChecked(false);
                        (new AlertDialog.Builder(getActivity())).setTitle(R.string.fail_to_enable_fingerprint).setMessage(R.string.device_does_not_support_fingerprint).setPositiveButton("Cancel", null).show();
                    }
                } else {
                    // Turning the switch off stores false in the "default" preferences; no running
                    // prompt is cancelled here.
                    Log.i(FingerprintLoginFragment.getLogTag(), "fingerPrintSwitch.isChecked() = 0");
                    SharedPreferences prefs = app.getPreferences("default");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isFingerPrintOn", false);
                    editor.commit();
                    fingerprintSwitch.setChecked(false);
                }

                // Called after every click, whichever branch ran, and after any preference commit
                // that branch made.
                app.reloadPreferences();
            }
        });
        // Set last, from the settings object, so it also reflects the case above where an
        // unavailable fingerprint turned the setting off.
        this.fingerprintSwitch.setChecked(this.app.getSettings().isFingerPrintOn());
    }

    /**
     * Each time this page resumes, it hides the activity's notification request frame if both the
     * activity and the frame exist.
     */
    public void onResume() {
        super.onResume();
        Activity activity = this.getActivity();
        if (activity != null) {
            FrameLayout requestFrame = activity.findViewById(R.id.notification_request_frame);
            if (requestFrame != null) {
                requestFrame.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The host activity must implement LoginFragmentListener; attaching to any other context
     * throws.
     */
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FingerprintLoginFragment.LoginFragmentListener) {
            this.listener = (FingerprintLoginFragment.LoginFragmentListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Sends the "swaptoAccount" action through LocalBroadcastManager, limited to this app's
     * package, and sends nothing once the fragment has no context.
     */
    private void sendSwapToAccountBroadcast() {
        Intent intent = new Intent("swaptoAccount");
        intent.setPackage("valreren.com.otpapp");
        if (this.getContext() != null) {
            LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
        }

    }

    /**
     * ERROR_CANCELED, ERROR_LOCKOUT and ERROR_NEGATIVE_BUTTON open the passcode page.
     * ERROR_USER_CANCELED shows the sign-in button and switch again so the user can choose. Any
     * other code is ignored and leaves the page as it is.
     */
    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        if (errorCode != BiometricPrompt.ERROR_CANCELED && errorCode != BiometricPrompt.ERROR_LOCKOUT) {
            if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                this.signInButton.setVisibility(View.VISIBLE);
                this.fingerprintSwitch.setVisibility(View.VISIBLE);
            } else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                this.showLoginPage();
            }
        } else {
            this.showLoginPage();
        }
    }

    @Override
    public void onAuthenticationSucceeded() {
        this.sendSwapToAccountBroadcast();
    }

    @Override
    public void onAuthenticationFailed() {
    }

    /**
     * Cancels any running prompt before building a new one, so an earlier authentication does not
     * stay active. Callbacks arrive through MainThreadExecutor's Handler.
     * setConfirmationRequired(false) lets a passive biometric finish without an extra tap. With no
     * callback, the controls are shown instead so the passcode path stays reachable. A
     * RuntimeException anywhere here is caught and ignored.
     */
    public final void setupBiometricPrompt() {
        try {
            if (this.authCallback == null) {
                this.signInButton.setVisibility(View.VISIBLE);
                this.fingerprintSwitch.setVisibility(View.VISIBLE);
            } else {
                if (this.biometricPrompt != null) {
                    this.biometricPrompt.cancelAuthentication();
                    this.biometricPrompt = null;
                }
                BiometricPrompt.PromptInfo info = this.promptInfo;
                if (info != null) {
                    this.promptInfo = null;
                }

                this.biometricPrompt = new BiometricPrompt(this, new FingerprintLoginFragment.MainThreadExecutor(), this.authCallback);
                this.promptInfo = (new BiometricPrompt.PromptInfo.Builder()).setTitle(this.getString(R.string.biometric_title)).setSubtitle(this.getString(R.string.biometric_subtitle)).setNegativeButtonText(this.getString(R.string.biometric_negative_button_title)).setConfirmationRequired(false).build();
                this.biometricPrompt.authenticate(this.promptInfo, new BiometricPrompt.CryptoObject(this.signature));
            }
        } catch (RuntimeException e) {
        }

    }

    /**
     * The view is found through the activity. The branding title must be at least 18 characters
     * long, or setSpan throws.
     */
    public final void setupBrandingText() {
        this.brandingText = this.getActivity().findViewById(R.id.first_word_HID);
        SpannableStringBuilder builder = new SpannableStringBuilder(this.getString(R.string.branding_title));
        // Bold characters 11 to 18 of the branding title
        builder.setSpan(new StyleSpan(Typeface.BOLD), 11, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.brandingText.setText(builder);
    }

    /**
     * Runs two transactions on the parent manager. The first acts on whatever fragment is in the
     * content container and is committed before the second places a new PasscodeInputFragment
     * there. Exceptions are swallowed, which can leave state and stateStack unchanged or only
     * partly updated.
     */
    public final void showLoginPage() {
        try {
            PasscodeInputFragment passcodeInputFragment = new PasscodeInputFragment();
            FragmentTransaction fragmentTransaction = this.getParentFragmentManager().beginTransaction();
            Fragment childFragment = this.getParentFragmentManager().findFragmentById(R.id.main_activity_content_fragment);
            fragmentTransaction.remove(childFragment);
            fragmentTransaction.commit();
            fragmentTransaction = this.getParentFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.main_activity_content_fragment, passcodeInputFragment);
            // The state becomes LOGIN_PAGE before the second commit, and LOGIN_COVER_PAGE is
            // pushed afterwards as the page being left.
            this.app.setState(States.State.LOGIN_PAGE);
            fragmentTransaction.commit();
            OTPApplication.stateStack.push(States.State.LOGIN_COVER_PAGE);
        } catch (Exception e) {
        }

    }

    /**
     * Static entry used by the sign-in button; it does the same as calling showLoginPage on the
     * given fragment.
     */
    public static void handleSignIn(FingerprintLoginFragment fragment) {
        fragment.showLoginPage();
    }

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Executor for BiometricPrompt callbacks. Its Handler binds to the Looper of the thread that
     * constructs the executor, which here is the thread running setupBiometricPrompt.
     */
    public final class MainThreadExecutor
        implements Executor {
        public final Handler handler = new Handler();

        public void execute(Runnable command) {
            this.handler.post(command);
        }
    }

    /**
     * Marker interface with no methods; onAttach requires the host activity to implement it.
     */
    public interface LoginFragmentListener {
    }
}
