/*
 * Checks the user's fingerprint in a dialog and, on success, tells the app to switch to the
 * account view. onCreateView inflates the dialog and gets a Signature from SignatureProvider.
 * onActivityCreated then shows the host's sign-in button and switch, checks permission, hardware
 * and enrollment, and starts authentication only when that Signature is non-null. Success sends a
 * local swaptoAccount broadcast, and the third failure ends the attempt; both cancel the shared
 * CancellationSignal and dismiss the dialog. Stopping or detaching the host also stops listening.
 */
package valreren.com.otpapp;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;

import java.security.Signature;

import unnamed.SignatureProvider;

/**
 * A dialog fragment that authenticates the user by fingerprint.
 */
public class FingerPrintDialogFragment extends DialogFragment
{
    public Activity activity = null;
    public LinearLayout tabLayoutContainer = null;
    public OTPApplication app = null;

    public KeyguardManager keyguardManager = null;
    public FingerprintManager fingerprintManager = null;

    public CancellationSignal cancellationSignal = null;
    public Signature cryptoSignature = null;

    public ImageView fingerprintImage = null;
    public Button signInButton = null;
    public Switch loginSwitch = null;

    /**
     * Counts failed matches for this dialog instance; when it reaches 3, authentication ends.
     */
    public int failedAttempts = 0;
    public Boolean activityAttached = false;

    public FingerPrintDialogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Each fragment instance gets one signal. A CancellationSignal cannot be reset, so once it
        // is cancelled this instance cannot listen again with it.
        cancellationSignal = new CancellationSignal();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.dialog_fragment_finger_print, viewGroup);

        RelativeLayout finger_print_dialog_fragment_outter_layout = view.findViewById(R.id.dialog_fragment_finger_print_outter_layout);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.finger_print_dialog_fragment_round_corner);

        app = OTPApplication.getInstance();

        fingerprintImage = view.findViewById(R.id.dialog_fragment_finger_print_image);
        fingerprintImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // signature used for the fingerprint crypto object
        cryptoSignature = SignatureProvider.getSignature(getActivity());

        return view;
    }

    public static Boolean getActivityAttached(FingerPrintDialogFragment fpdf)
    {
        return fpdf.activityAttached;
    }

    public static ImageView getImageView(FingerPrintDialogFragment fpdf)
    {
        return fpdf.fingerprintImage;
    }

    public static int getFailedAttempts(FingerPrintDialogFragment fpdf)
    {
        return fpdf.failedAttempts;
    }

    public static int incrementFailedAttempts(FingerPrintDialogFragment fpdf)
    {
        // This is a post-increment, so it returns the count before adding one; for example it
        // returns 2 when the count becomes 3. The callers here ignore the return value.
        return fpdf.failedAttempts++;
    }

    public void startAuthentication()
    {
        // wrap cryptoSignature in a CryptoObject and pass it into FingerprintManager.authenticate
        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cryptoSignature);

        FingerprintManager fManager = getActivity().getSystemService(FingerprintManager.class);

        // this is done because authenticate will throw SecurityException, do the permission check here to make the exception not happen
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
        {
            // Without the permission the method returns without listening, so none of the
            // callbacks below ever fire.
            return;
        }

        fManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback()
        {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed()
            {
                super.onAuthenticationFailed();

                // The toast uses the activity field set in onAttach, so it is skipped when no
                // Activity was attached.
                if (getActivityAttached(FingerPrintDialogFragment.this))
                {
                    Toast.makeText(activity, "Failed to authenticate. ",
                     Toast.LENGTH_LONG).show();
                }

                FingerPrintDialogFragment.getImageView(FingerPrintDialogFragment.this).setImageResource(R.mipmap.touch_logon_final_notverify);

                incrementFailedAttempts(FingerPrintDialogFragment.this);

                // The count starts at 0, so the third failure brings it to 3. The lock hook then
                // runs first, the signal is cancelled so the sensor stops, and the dialog closes.
                if (getFailedAttempts(FingerPrintDialogFragment.this) == 3)
                {
                    // after 3 failed attempts, stop fingerprint authentication
                    onAuthenticationLocked();

                    FingerPrintDialogFragment.this.cancellationSignal.cancel();
                    dismiss();
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString)
            {
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
            {
                super.onAuthenticationSucceeded(result);

                FingerPrintDialogFragment.getImageView(FingerPrintDialogFragment.this).setImageResource(R.mipmap.touch_logon_good);

                // The broadcast is sent before dismiss(), while the fragment still has a context
                // for LocalBroadcastManager. Receivers react to the swaptoAccount action.
                broadcastSwapToAccount();

                FingerPrintDialogFragment.this.cancellationSignal.cancel();
                dismiss();
            }
        }, null);
    }

    public void broadcastSwapToAccount()
    {
        Intent intent = new Intent("swaptoAccount");
        intent.setPackage("valreren.com.otpapp");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Runs at the third failed attempt, just before the signal is cancelled and the dialog is
     * dismissed.
     */
    public void onAuthenticationLocked()
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // These views belong to the host activity's layout, not the dialog's, and are made visible
        // when the dialog starts. A host without these ids gives null, and the calls below then
        // throw.
        signInButton = getActivity().findViewById(R.id.fragment_login_cover_sign_in_button);
        loginSwitch = getActivity().findViewById(R.id.login_fragment_switch);

        signInButton.setVisibility(View.VISIBLE);
        loginSwitch.setVisibility(View.VISIBLE);

        tabLayoutContainer = getActivity().findViewById(R.id.main_activity_tabLayout_container);

        keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);

        // The checks run in order: permission, hardware support, enrolled fingerprints, then a
        // non-null Signature. Missing permission dismisses the dialog in every case. The hardware
        // and enrollment branches toast and dismiss only when an Activity was attached, and a null
        // Signature leaves the dialog open without listening.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
        {
            dismiss();
        }
        else if (!OTPApplication.isHardwareSupportFingerPrint)
        {
            if (activityAttached)
            {
                Toast.makeText(activity, R.string.fingerprint_hardware_not_support, Toast.LENGTH_LONG).show();
                dismiss();
            }
        }
        else if (!OTPApplication.hasEnrolledFingerprints)
        {
            if (activityAttached)
            {
                Toast.makeText(activity, R.string.need_register_fingerprint, Toast.LENGTH_LONG).show();
                dismiss();
            }
        }
        else if (!OTPApplication.hasEnrolledFingerprints)
        {
            if (activityAttached)
            {
                Toast.makeText(activity, R.string.need_register_fingerprint, Toast.LENGTH_LONG).show();
                dismiss();
            }
        }
        else if (cryptoSignature != null)
        {
            startAuthentication();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Any Activity context is accepted and no listener interface is required; a non-Activity
        // context only marks the dialog as not attached.
        if (context instanceof Activity)
        {
            activity = (Activity) context;
            activityAttached = true;
        }
        else
        {
            activityAttached = false;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cancelling on detach stops fingerprint listening once the dialog leaves its activity.
        // Calling cancel on a signal that is already cancelled has no further effect.
        cancellationSignal.cancel();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Dismissing on stop means the dialog never outlives the host going to the background. The
        // state-loss variant avoids the exception a normal dismiss throws once state has been
        // saved.
        dismissAllowingStateLoss();
    }
}
