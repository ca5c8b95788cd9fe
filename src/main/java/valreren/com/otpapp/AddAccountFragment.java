/*
 * Shows a form for adding an OTP account, fills it from the shared prefill values on
 * OTPApplication, checks the input and passes it to OTPApplication to store the account. A tap on
 * the add button first checks the network, then takes one of two paths. In asymmetric mode it
 * makes an RSA key pair and stores a key-pair or service account; otherwise it tests the shared
 * secret with a TOTP generator and may divert to a privacy screen first. After a successful add it
 * either starts RegistrationIntentService or broadcasts a local request to return to the accounts
 * list. Views are looked up through the host activity, so bindViews must run after the layout is
 * inflated and before onResume touches titleField.
 */
package valreren.com.otpapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import valreren.com.otpapp.DataModel.States;
import valreren.com.otpapp.FCM.RegistrationIntentService;
import valreren.com.totplib.TotpGenerator;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import unnamed.ContextTimeSource;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AddAccountFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class AddAccountFragment extends Fragment {

    public static final String TAG = "AddAccountFragment";
    /**
     * Set in onAttach from the host activity and cleared in onDetach. The interface declares no
     * methods, so the cast there only forces the host to implement it.
     */
    public OnFragmentInteractionListener listener;

    public EditText accountNameField;
    public EditText secretKeyField;
    public EditText userUuidField;
    public EditText issuerField;
    public EditText titleField;
    public EditText tenantIdField;
	public EditText apiKeyField;
    public TextView serviceUuidValue;
    public Button addWithQrButton;
    public Button addAccountButton;
    /**
     * Assigned in onCreate; bindViews and the click handlers dereference it, so onCreate must
     * already have run.
     */
    public OTPApplication app;
    public Button backButton;
    /**
     * Read from the "param1" and "param2" arguments in onCreate; both stay null when the fragment
     * has no arguments.
     */
    public String mParam1;
    public String mParam2;

    public AddAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Builds a key pair and returns (public, private) as Base64 strings. The public half is
     * wrapped in PEM-style markers; the private half is bare PKCS#8 Base64. It also stores the
     * private key on OTPApplication as a side effect. Only "RSA" works: the casts below throw
     * ClassCastException for other algorithms, and that exception is not caught here.
     */
    public static Pair<String, String> generateKeyPair(String algorithm, int keySize) {
        String pubAsB64 = "";
        String privAsB64 = "";
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
            // A fresh SecureRandom seeds each pair, so two calls with the same arguments give
            // different keys.
            keyGen.initialize(keySize, new SecureRandom());
            KeyPair keypair = keyGen.generateKeyPair();

            RSAPrivateKey priv = (RSAPrivateKey)keypair.getPrivate();
            RSAPublicKey pub = (RSAPublicKey)keypair.getPublic();
            // This static is overwritten on every call, so it always holds the most recently
            // generated private key.
            OTPApplication.privateKey = priv;

            byte[] privEnc = priv.getEncoded();
            byte[] pubEnc = pub.getEncoded();
            privAsB64 = Base64.encodeToString(privEnc, Base64.DEFAULT);
            // Base64.DEFAULT breaks output every 76 characters. A 1024-bit public key encodes to
            // roughly 216 characters, which would otherwise span three lines. The breaks are
            // removed so each key is one line.
            privAsB64 = privAsB64.replace("\n", "").replace("\r", "");
            pubAsB64 = Base64.encodeToString(pubEnc, Base64.DEFAULT);
            pubAsB64 = pubAsB64.replace("\n", "").replace("\r", "");
            // The markers are joined with the two-character sequence backslash-n, not a real line
            // break, because the Java literal escapes the backslash.
            pubAsB64 = "-----BEGIN PUBLIC KEY-----\\n" + pubAsB64 + "\\n" + "-----END PUBLIC KEY-----";

            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);

            // Rebuilds both keys from their encoded bytes and prints whether they match the
            // originals. This is only a printed round-trip check and does not change the returned
            // values.
            PrivateKey privReconstruct = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privEnc));
            PublicKey pubReconstruct = keyFactory.generatePublic(new X509EncodedKeySpec(pubEnc));

            System.out.println("  Are both private keys equal? " + priv.equals(privReconstruct));
            System.out.println("  Are both public keys equal? " + pub.equals(pubReconstruct));
        }
        catch (InvalidKeySpecException e)
        {
            // On either failure both strings keep their initial empty value, so the caller gets
            // ("", "").
            System.out.println("Exception");
            System.out.println("Invalid Key Spec Exception");
        }
        catch (NoSuchAlgorithmException e)
        {
            System.out.println("Exception");
            System.out.println("No such algorithm: " + algorithm);
        }

        return new Pair<>(pubAsB64, privAsB64);
    }

    /**
     * Finds every view through getActivity(), which only works once this fragment's inflated
     * layout is in the activity's hierarchy. It then fills the fields from the shared prefill
     * statics and wires the three buttons.
     */
    private void bindViews() {
        addAccountButton = getActivity().findViewById(R.id.add_account_fragment_add_account_button);
        accountNameField = getActivity().findViewById(R.id.add_account_fragment_account_name);
        secretKeyField = getActivity().findViewById(R.id.add_account_fragment_account_secret_key);
        addWithQrButton = getActivity().findViewById(R.id.add_account_fragment_add_account_with_QR_code_button);
        backButton = getActivity().findViewById(R.id.add_account_fragment_top_bar_button_back_to_scan);
        issuerField = getActivity().findViewById(R.id.add_account_fragment_account_issuer);
        serviceUuidValue = getActivity().findViewById(R.id.add_account_fragment_service_uuid_value);
        userUuidField = getActivity().findViewById(R.id.add_account_fragment_user_uuid);
        tenantIdField = getActivity().findViewById(R.id.add_account_fragment_potp_tenant_id);
        titleField = getActivity().findViewById(R.id.add_account_fragment_account_title);
        apiKeyField = getActivity().findViewById(R.id.add_account_fragment_account_api_key);

        titleField.setText(OTPApplication.prefillTitle);
        issuerField.setText(OTPApplication.prefillIssuer);
        accountNameField.setText(OTPApplication.prefillAccountName);
        userUuidField.setText(OTPApplication.prefillUserUuid);
        tenantIdField.setText(OTPApplication.prefillTenantId);
        secretKeyField.setText(OTPApplication.prefillSecretKey);

        // Masks the secret key on screen; getText still returns the real characters.
        secretKeyField.setTransformationMethod(new PasswordTransformationMethod());
		
		// prefillApiKey must be non-null here or equals throws. An empty prefill falls back to
		// defaultApiKey.
		if (!OTPApplication.prefillApiKey.equals("")) {
			apiKeyField.setText(OTPApplication.prefillApiKey);
		} else {
			apiKeyField.setText(OTPApplication.defaultApiKey);
		}

        // Sets the current state to ADD_PAGE and pushes ACCOUNTS_PAGE onto the shared stateStack.
        // The same pair of calls appears in showManualAddAccountFragment.
        app.setState(States.State.ADD_PAGE);
        OTPApplication.stateStack.push(States.State.ACCOUNTS_PAGE);


        // The back button hides the keyboard and asks, by local broadcast, to switch back to the
        // accounts view.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide the keyboard if a view has focus:
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                sendSwapToAccountBroadcast();

            }
        });


        // Checks the network first. Then, in asymmetric mode, it validates name, title, tenant,
        // user and issuer in that order; otherwise it validates secret length, name, issuer, title
        // and secret format. Only the first failing check shows a toast.
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				
				// Without a network the handler only sends message 0 to MainActivity's
				// registerFailedHandler; no field is checked and no account is added.
				if (!MainActivity.isNetworkAvailable(getActivity())) {
					MainActivity.registerFailedHandler.sendEmptyMessage(0);
				} else {

					if (OTPApplication.asymmetricMode) {
						String pubKey = "";
						String privKey = "";
						try {
							// The key pair is made before the fields are validated, so a form that
							// fails validation still replaces OTPApplication.privateKey.
							Pair<String, String> keyPair = generateKeyPair("RSA", 1024);
							pubKey = keyPair.first;
							privKey = keyPair.second;
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure leaves privKey empty, and that empty value is still
							// passed to addKeyPairAccount below.
							privKey = "";
						}

						if (accountNameField.getText().toString().length() == 0) {
							Toast.makeText(getActivity(), "Need an account name.", Toast.LENGTH_LONG).show();
						}
						else if (titleField.getText().toString().length() == 0) {
							Toast.makeText(getActivity(), "Need an Title.", Toast.LENGTH_LONG).show();
						}
						else if (tenantIdField.getText().toString().length() == 0) {
							Toast.makeText(getActivity(), "Need Tenant ID.", Toast.LENGTH_LONG).show();
						}
						else if (userUuidField.getText().toString().length() == 0) {
							Toast.makeText(getActivity(), "Need User UUID.", Toast.LENGTH_LONG).show();
						} else if (issuerField.getText().toString().length() == 0) {
							Toast.makeText(getActivity(), "Need an issuer.", Toast.LENGTH_LONG).show();
						} else {
							boolean isAccountSuccessfullyAdded = false;
							// A service UUID label containing "..." selects the service-account
							// path. That path uses the serviceUuid, serviceId and serviceData
							// statics rather than the label text.
							if(serviceUuidValue.getText().toString().contains("...")){
								try {
									isAccountSuccessfullyAdded = OTPApplication.addServiceAccount(
											accountNameField.getText().toString(), secretKeyField.getText().toString(),
											issuerField.getText().toString(), OTPApplication.serviceUuid, OTPApplication.serviceId, OTPApplication.serviceData,
											userUuidField.getText().toString(), tenantIdField.getText().toString(), titleField.getText().toString(), apiKeyField.getText().toString());
								} catch (Exception e) {
									// account not created
								}
							}else{
								try {
									// Stores the generated public and private strings with the
									// account. The add calls on both paths are wrapped so that any
									// exception counts as a failed add.
									isAccountSuccessfullyAdded = OTPApplication.addKeyPairAccount(
											accountNameField.getText().toString(),
											issuerField.getText().toString(), userUuidField.getText().toString(), tenantIdField.getText().toString(),
											titleField.getText().toString(), pubKey, privKey, apiKeyField.getText().toString(), OTPApplication.asymmetricMode);
								} catch (Exception e) {
									// account not created
								}
							}
							// Only on success: notify the app, hide the keyboard and then either
							// start registration or go back.
							if (isAccountSuccessfullyAdded) {
								 app.onAccountAdded();


								// Hide the keyboard if a view has focus:
								View view = getActivity().getCurrentFocus();
								if (view != null) {
									InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
								}

								if (accountNameField.getText().toString().equals("") || (userUuidField.getText().toString().equals("")) || (tenantIdField.getText().toString().equals(""))) {
									sendSwapToAccountBroadcast();
								} else{
									// Registration starts only when Play services report SUCCESS.
									// Otherwise checkGooglePlayServices may show a dialog, and
									// this fragment stays on screen.
									if (checkGooglePlayServices()) {
										Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
										intent.putExtra("userid", accountNameField.getText().toString());
										intent.putExtra("useruuid", userUuidField.getText().toString());
										intent.putExtra("tenantid", tenantIdField.getText().toString());

										getActivity().startService(intent);
									}
								}
							} else {
								Toast.makeText(getActivity(), "Add account Error.", Toast.LENGTH_LONG).show();
							}
						}
					}else if (secretKeyField.getText().toString().length() < 8) {
						// The length check runs first, so a three-character secret such as "ABC"
						// gets this toast even when the name and issuer are also blank.
						Toast.makeText(getActivity(), "Not a valid secret key. Too short.", Toast.LENGTH_LONG).show();
					} else if (accountNameField.getText().toString().length() == 0) {
						Toast.makeText(getActivity(), "Need an account name.", Toast.LENGTH_LONG).show();
					} else if (issuerField.getText().toString().length() == 0) {
						Toast.makeText(getActivity(), "Need an issuer.", Toast.LENGTH_LONG).show();
					} else if (titleField.getText().toString().length() == 0) {
						Toast.makeText(getActivity(), "Need an Title.", Toast.LENGTH_LONG).show();
					} else if (!isValidSecretKey(secretKeyField.getText().toString())) {
						// Format is checked last, after all the required fields are present.
						Toast.makeText(getActivity(), "Invalid secret key.", Toast.LENGTH_LONG).show();
					} else if (!OTPApplication.secondPrivacyAccepted
							&& (issuerField.getText().toString().equals(getString(R.string.HID_ISSUER_NAME)))
							&& (!userUuidField.getText().toString().equals(""))
							&& (!tenantIdField.getText().toString().equals(""))) {
						//show privacy fragment.
						OTPApplication.privacyServiceUuid = serviceUuidValue.getText().toString();
						// The privacy screen is shown only when it hasn't been accepted, the
						// issuer equals HID_ISSUER_NAME, and both user UUID and tenant ID are
						// filled. Every field value is copied into shared statics first, so the
						// values remain available after the privacy fragment is shown.
						OTPApplication.privacyAccountName = accountNameField.getText().toString();
						OTPApplication.privacySecretKey = secretKeyField.getText().toString();
						OTPApplication.privacyIssuer = issuerField.getText().toString();
						OTPApplication.privacyUserUuid = userUuidField.getText().toString();
						OTPApplication.privacyTenantId = tenantIdField.getText().toString();
						OTPApplication.privacyTitle = titleField.getText().toString();
						OTPApplication.privacyApiKey = apiKeyField.getText().toString();
						showSecondPrivacyFragment();


					} else {
						boolean isAccountSuccessfullyAdded = false;
						// Same service-versus-plain choice as in asymmetric mode, keyed on "..."
						// in the service UUID label.
						if (serviceUuidValue.getText().toString().contains("...")) {
							try {
								isAccountSuccessfullyAdded = OTPApplication.addServiceAccount(
										accountNameField.getText().toString(), secretKeyField.getText().toString(),
										issuerField.getText().toString(), OTPApplication.serviceUuid, OTPApplication.serviceId, OTPApplication.serviceData,
										userUuidField.getText().toString(), tenantIdField.getText().toString(), titleField.getText().toString(), apiKeyField.getText().toString());
							} catch (Exception e) {
								// account not created
							}
						} else {
							try {
								// The plain TOTP path stores the entered secret directly; no key
								// pair is involved.
								isAccountSuccessfullyAdded = OTPApplication.addAccount(accountNameField.getText().toString(), secretKeyField.getText().toString(), issuerField.getText().toString(),
										userUuidField.getText().toString(), tenantIdField.getText().toString(), titleField.getText().toString(), apiKeyField.getText().toString());
							} catch (Exception e) {
								// account not created
							}
						}
						if (isAccountSuccessfullyAdded) {
							app.onAccountAdded();


							// Hide the keyboard if a view has focus:
							View view = getActivity().getCurrentFocus();
							if (view != null) {
								InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
							}
							// Registration is started only for the HID_ISSUER_NAME issuer with
							// both user UUID and tenant ID filled; every other successful add just
							// returns to the accounts view.
							if (issuerField.getText().toString().equals(getString(R.string.HID_ISSUER_NAME)) && (!userUuidField.getText().toString().equals("")) && (!tenantIdField.getText().toString().equals(""))) {
								Log.i(TAG, "Account Type=DP CPNS Account");
								if (checkGooglePlayServices()) {
									Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
									intent.putExtra("userid", accountNameField.getText().toString());
									intent.putExtra("useruuid", userUuidField.getText().toString());
									intent.putExtra("tenantid", tenantIdField.getText().toString());
									getActivity().startService(intent);
									Log.i(TAG, "GCM: Start Registration Service");
								}
							} else {
								// No registration is needed, so the fragment hands control back at
								// once.
								sendSwapToAccountBroadcast();
							}

							} else {
							Toast.makeText(getActivity(), "Add account Error.", Toast.LENGTH_LONG).show();
							}
						}
				}
            }
        });

        // The QR button opens the barcode scanner and replaces this fragment with a fresh, empty
        // copy.
        addWithQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // launch barcode activity.
                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);

                // startActivityForResult is called on the activity, so the scan result with
                // request code 9001 is delivered to the activity's onActivityResult, not this
                // fragment's.
                getActivity().startActivityForResult(intent, 9001);

                // The replacement is committed right after the launch, so a new instance runs
                // bindViews again with the current prefill values.
                AddAccountFragment freshFragment = new AddAccountFragment();
                FragmentManager fragmentManager = getParentFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_activity_content_fragment, freshFragment);
                fragmentTransaction.commit();

            }
        });

    }

    /**
     * The action is restricted to this app's package and sent through LocalBroadcastManager, so
     * only receivers registered with that manager get it.
     */
    private void sendSwapToAccountBroadcast() {
        Intent localIntent = new Intent("swaptoAccount").setPackage("valreren.com.otpapp");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(localIntent);
    }

    /**
     * Swaps the content container over to AddAccountFragmentManual and records the same state
     * change as bindViews.
     */
    private void showManualAddAccountFragment() {
        AddAccountFragmentManual addAccountFragmentManual = new AddAccountFragmentManual();
        FragmentManager fragmentManager = getParentFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.main_activity_content_fragment);
        // The current fragment is removed in its own transaction before a second transaction puts
        // the manual fragment into the same container.
        fragmentManager.beginTransaction().remove(fragment).commit();

        final FragmentManager fm = getParentFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.main_activity_content_fragment, addAccountFragmentManual, "AddAccountFragmentManual");
        ft.commit();

        app.setState(States.State.ADD_PAGE);
        OTPApplication.stateStack.push(States.State.ACCOUNTS_PAGE);
    }

    /**
     * bindViews runs here rather than in onCreateView because it looks views up through the
     * activity rather than through the returned view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
        // Caches the application singleton for bindViews, the click handlers and the
        // fragment-switching methods.
        app = OTPApplication.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_account, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        titleField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even without a user touch.
        imm.showSoftInput(titleField, InputMethodManager.SHOW_FORCED);

        // The flag is cleared after the switch, so the manual screen opens once per request rather
        // than on every resume.
        if (OTPApplication.openManualAddAccount){
            showManualAddAccountFragment();
            OTPApplication.openManualAddAccount = false;
        }
    }

    /**
     * Marker interface with no methods; onAttach requires the host to implement it.
     */
    public interface OnFragmentInteractionListener {
    }


    /**
     * A secret counts as valid when a TOTP generator with a 30-second step can compute a code from
     * it; any exception means invalid. For example, "ABCDEFGH&digits=6" is tested as "ABCDEFGH".
     */
    public final Boolean isValidSecretKey(String secret) {
        final ContextTimeSource timeSource = new ContextTimeSource(OTPApplication.getInstance());
        final TotpGenerator totp = new TotpGenerator(30, timeSource);
        try {
            totp.generateOtp(secret.replace("&digits=6","")); // strip the digits parameter before validating
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Returns true only when Play services report SUCCESS. For any other result it returns false,
     * and either shows the library's error dialog with request code 9000 or logs that the device
     * is unsupported.
     */
    public final boolean checkGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this.getActivity());
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(getActivity(), result,9000).show();
            }
            else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    /**
     * Shows the privacy fragment on top of this one and records the SECOND_PRIVACY state.
     */
    public final void showSecondPrivacyFragment() {
        SecondPrivacyFragment secondPrivacyFragment = new SecondPrivacyFragment();
        FragmentManager fragmentManager = getParentFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Uses add rather than replace, so this fragment and its field values stay in the
        // container beneath the privacy screen.
        fragmentTransaction.add(R.id.main_activity_content_fragment, secondPrivacyFragment, "secondPrivacyFragment");
        fragmentTransaction.commit();

        app.setState(States.State.SECOND_PRIVACY);
        OTPApplication.stateStack.push(States.State.ACCOUNTS_PAGE);
    }



	
}
