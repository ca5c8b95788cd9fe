/*
 * Keeps the app-wide state that the pages and services share, most of it in public static fields,
 * plus the one application object that getInstance returns. onCreate sets that object, loads the
 * stored choices, passcode, fingerprint support and account lists through reloadPreferences and
 * reloadAccounts, then applies the privacy choices to Firebase. Each account is spread over
 * several private preference files, each keyed by the account name; the add methods write them one
 * after another and stop at the first failed write. The passcode is stored as "salt:hash" from
 * PBKDF2, and verifyPasscode checks input against that form or against an older plain value.
 */
package valreren.com.otpapp;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import valreren.com.otpapp.DataModel.CPNSNotification;
import valreren.com.otpapp.DataModel.OTPData;
import valreren.com.otpapp.DataModel.States;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import unnamed.ServerConfig;

/**
 * The application: the screen state, the passcode and accounts read from the preferences, and the
 * flags the pages and services share.
 */
public class OTPApplication extends Application {
    /**
     * Assigned in onCreate; until then getInstance returns null, and so do the static add methods'
     * lookups, which would fail.
     */
    private static OTPApplication instance;

    // screen state and the pages to return to
    private States.State state = States.State.DEFAULT;
    /**
     * Static, so it is shared by every page and outlives any one of them; nothing in this class
     * pushes or pops it.
     */
    public static Stack<States.State> stateStack = new Stack<>();

    // passcode, registration, fingerprint and accounts
    private OTPData settings = new OTPData();
    /**
     * Unlike most state here these are instance fields of the single application object, and
     * nothing in this class reads them.
     */
    public String newPasscode = "";
    public String repeatPasscode = "";
    public String oldPasscode = "";

    // choices stored in the "default" preferences
    public static boolean isFirstUse = true;
    /**
     * onCreate hands this flag and crashDataEnabled to Firebase once; assigning the field later
     * does not by itself change what Firebase collects.
     */
    public static boolean diagnosticsEnabled = false;
    public static boolean crashDataEnabled = false;
    public static boolean secondPrivacyAccepted = false;
    public static boolean encryptEnabled = false;
    public static boolean rememberSignInRequests = false;
    /**
     * The initial value matches the default that reloadPreferences passes to getInt, so the field
     * reads the same before and after the first reload when nothing is stored.
     */
    public static int rememberSignInRequestsDuration = 5;
    /**
     * Same defaults as the getInt calls in reloadPreferences (1000 and 0), for the same reason.
     */
    public static int advertisingDuration = 1000;
    public static int advertisingDurationProgress = 0;
    // in the order CPNSNotification.removePassedHistory knows them
    public String[] rememberDurations = {"15 Minutes", "1 Hour", "4 Hours", "8 Hours", "1 Day", "3 Days", "1 Week", "2 Weeks", "1 Month", "3 Months"};

    // what the device offers
    public static boolean isHardwareSupportFingerPrint = false;
    /**
     * Both fingerprint flags are false when the device offers no FingerprintManager, because
     * reloadPreferences checks for null first.
     */
    public static boolean hasEnrolledFingerprints = false;
    /**
     * Comes from the androidx BiometricManager rather than FingerprintManager, so it can disagree
     * with the two flags above.
     */
    public static boolean isFingerprintAvailable = false;
    public static boolean bluetoothSupported = false;
    public static boolean bluetoothEnabled = false;
    public static HashMap<String, String> bluetoothSendState = new HashMap<>();
    /**
     * Filled in onCreate from Settings.Secure.ANDROID_ID; empty until then.
     */
    public static String hardwareId = "";
    /**
     * Set from this app's own PackageInfo in onCreate; versionName stays "" and versionCode 0 if
     * that lookup throws.
     */
    public static String versionName = "";
    public static long versionCode = 0;

    // CPNS
    public static String routeSource = "OTPApp";
    public static String defaultApiKey = "default-api-key";
    /**
     * Null until something assigns it; nothing in this class does.
     */
    public static String deviceToken = null;

    // app and page life
    public static boolean appInBackground = true;
    public static boolean mainActivityActive = false;
    public static boolean notificationTabVisible = false;
    public static boolean accountPageActive = false;
    public static boolean sessionActive = false;
    public static ArrayList<String> sessionItems = new ArrayList<>();
    public static int expandedGroup = -1;
    public static String webViewUrl = "";
    public static String webViewTitle = "";

    // scanning
    public static boolean barcodeCaptureActive = false;
    public static boolean barcodeCaptureInterrupted = false;
    public static boolean barcodeScanPending = false;
    public static boolean cameraBottomBarShowing = false;
    public static boolean needSwapBack = false;
    public static boolean needSelectScanTab = false;
    public static boolean openManualAddAccount = false;
    public static boolean asymmetricMode = false;
    public static PrivateKey privateKey = null;

    // the add form's prefill (from a scanned code)
    public static String prefillTitle = "";
    /**
     * onAccountAdded resets the seven prefill fields to ""; serviceUuid, serviceId and serviceData
     * below are not reset there.
     */
    public static String prefillAccountName = "";
    public static String prefillIssuer = "";
    public static String prefillSecretKey = "";
    public static String prefillUserUuid = "";
    public static String prefillTenantId = "";
    public static String prefillApiKey = "";
    public static String serviceUuid = "";
    public static String serviceId = "";
    public static String serviceData = "";

    // an account waiting for the second privacy page
    public static String privacyServiceUuid = "";
    public static String privacyAccountName = "";
    public static String privacySecretKey = "";
    public static String privacyIssuer = "";
    public static String privacyUserUuid = "";
    public static String privacyTenantId = "";
    public static String privacyTitle = "";
    public static String privacyApiKey = "";

    // the account being edited
    public static String editAccountName = "";
    public static String selectedAccountName = "";
    public static String selectedSecret = "";
    public static String selectedIssuer = "";
    public static String selectedTitle = "";
    public static String selectedUserUuid = "";
    public static String selectedTenantId = "";
    public static String selectedApiKey = "";
    public static String selectedServiceUuid = "";
    public static String selectedCharacteristicUuid = "";
    public static String selectedCrypto = "";

    // the history entry shown in detail
    public static String selectedUserId = "";
    public static String selectedLocation = "";
    public static String selectedDate = "";
    public static String selectedExpiration = "";
    public static String selectedTransactionId = "";
    public static int selectedStatus = 0;
    public static int selectedPosition = 0;
    /**
     * Set once when the class loads; it does not move forward by itself.
     */
    public static Date currentDate = new Date();

    // push sign-in requests
    public static ArrayList<CPNSNotification> pendingNotifications = new ArrayList<>();
    public static ArrayList<String> pendingNotificationItems = new ArrayList<>();
    public static boolean queueServiceRunning = false;
    public static boolean hasPendingNotification = false;
    public static String pendingNotificationEvent = "";
    public static ArrayList<String> expiryTimes = new ArrayList<>();
    public static ArrayList<Dialog> expiryDialogs = new ArrayList<>();
    public static boolean expiryDialogShowing = false;
    public static int nextNotificationId = 0;
    public static String currentUserId = "";
    public static String currentTransactionId = "";
    public static String positiveButtonText = "";
    public static String negativeButtonText = "";
    public static String asymOtp = "";
    public static String pushRequestId = "";
    public static String pushRequestIssuer = "";
    public static String pushRequestUser = "";
    public static String pushRequestTime = "";
    public static String pushRequestLocation = "";
    public static String pushRequestMessage = "";

    public static OTPApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that anything reached from here through getInstance finds the object.
        instance = this;
        FirebaseApp.initializeApp(this);
        // Must come before the two Firebase calls at the end, which read diagnosticsEnabled and
        // crashDataEnabled loaded here.
        reloadPreferences();
        // A URL saved under "url" in the URL_UPDATED file replaces the submit endpoint, e.g. a
        // stored "x" gives "x/SubmitRequest"; with nothing stored ServerConfig keeps its own
        // value.
        String url = getPreferences("URL_UPDATED").getString("url", null);
        if (url != null) {
            ServerConfig.submitUrl = url + "/SubmitRequest";
        }
        hardwareId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always there
        }
        // FirebaseApp.initializeApp above has to run before these getInstance calls.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(diagnosticsEnabled);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(crashDataEnabled);
    }

    public SharedPreferences getPreferences(String name) {
        // Each name is a separate private preference file; account data uses one file per
        // attribute, with the account name as the key in each.
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public States.State getState() {
        return state;
    }

    public void setState(States.State state) {
        this.state = state;
    }

    public OTPData getSettings() {
        // Returns the same object each time; reloadPreferences and reloadAccounts change it in
        // place, so callers holding it see reloads.
        return settings;
    }

    /**
     * Reads the passcode, the stored choices and what the fingerprint sensor offers, then the
     * accounts.
     */
    public void reloadPreferences() {
        SharedPreferences prefs = getPreferences("default");
        // "" when no passcode was ever stored; otherwise either "salt:hash" from hashPasscode or
        // an older plain value, which verifyPasscode tells apart by the colon.
        settings.setPasscode(prefs.getString("passcode", ""));
        settings.setIsRegistered(prefs.getBoolean("isRegistered", false));
        settings.setIsFingerPrintOn(prefs.getBoolean("isFingerPrintOn", false));
        isFirstUse = prefs.getBoolean("isFirstUse", true);
        diagnosticsEnabled = prefs.getBoolean("diagnosticsPrivacy", false);
        crashDataEnabled = prefs.getBoolean("crashDataPrivacy", false);
        secondPrivacyAccepted = prefs.getBoolean("secondPrivacy", false);
        encryptEnabled = prefs.getBoolean("isEncrypt", false);
        rememberSignInRequests = prefs.getBoolean("isRememberSignInRequests", false);
        rememberSignInRequestsDuration = prefs.getInt("rememberSignInRequestsDuration", 5);
        advertisingDuration = prefs.getInt("Advertising_Duration", 1000);
        advertisingDurationProgress = prefs.getInt("Advertising_Duration_Progress", 0);

        // getSystemService can return null where the service does not exist, hence the null checks
        // on the next two lines.
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        isHardwareSupportFingerPrint = fingerprintManager != null && fingerprintManager.isHardwareDetected();
        hasEnrolledFingerprints = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        // Only BIOMETRIC_SUCCESS counts; every other result of canAuthenticate leaves the flag
        // false.
        isFingerprintAvailable = BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        // Done last, so a reload refreshes the account lists as well as the settings.
        reloadAccounts();
    }

    /**
     * One row per stored account, "name | name": the part after the pipe keys the per-account
     * preference files; the issuer is the row's child.
     */
    public void reloadAccounts() {
        // The secrets file's keys are the account names; getAll returns all entries of that file.
        Map<String, ?> secrets = getPreferences("ACC_PREF_UPDATED").getAll();
        SharedPreferences issuers = getPreferences("ISSUER_PREF_UPDATED");
        ArrayList<String> accountNames = new ArrayList<>();
        ArrayList<String> secretKeys = new ArrayList<>();
        HashMap<String, List<String>> listChilds = new HashMap<>();
        // The TreeSet sorts names in String order, which is case-sensitive, so "Bob" comes before
        // "alice". Position i in accountNames and secretKeys is the same account, e.g. entries
        // {bob: X, alice: Y} give ["alice | alice", "bob | bob"] and ["Y", "X"].
        for (String name : new TreeSet<>(secrets.keySet())) {
            String group = name + " | " + name;
            accountNames.add(group);
            // String.valueOf also turns a non-string value into text, and gives "null" for null.
            secretKeys.add(String.valueOf(secrets.get(name)));
            // The group's only child is the issuer, or "" when the issuer file has no entry for
            // that name; singletonList cannot be changed later.
            listChilds.put(group, Collections.singletonList(issuers.getString(name, "")));
        }
        settings.setAccountNames(accountNames);
        settings.setSecretKeys(secretKeys);
        settings.setListChilds(listChilds);
    }

    public boolean verifyPasscode(String passcode) {
        String stored = settings.getPasscode();
        // Only the hashed form contains ':', because Base64 output never contains it.
        int separator = stored.indexOf(':');
        if (separator < 0) {
            // a passcode stored before it was kept hashed
            return passcode.equals(stored);
        }
        // The part before the colon is the salt that was used when the passcode was stored, so
        // hashing the input with it reproduces the same string on a match.
        byte[] salt = Base64.decode(stored.substring(0, separator), Base64.NO_WRAP);
        // hashPasscode returns the full "salt:hash" text, so the whole stored string is compared;
        // MessageDigest.isEqual compares the byte arrays for the same length and content.
        return MessageDigest.isEqual(hashPasscode(passcode, salt).getBytes(), stored.getBytes());
    }

    /**
     * The form the passcode is stored in: a random salt and the PBKDF2 hash of the passcode with
     * that salt, "salt:hash" in Base64.
     */
    public static String hashPasscode(String passcode) {
        // A new 16-byte salt for each call, so hashing the same passcode twice gives different
        // stored strings.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPasscode(passcode, salt);
    }

    private static String hashPasscode(String passcode, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA1, 10000 iterations, 256-bit output, so the hash is 32 bytes.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(passcode.toCharArray(), salt, 10000, 256)).getEncoded();
            // NO_WRAP keeps the output on one line; 16 salt bytes become 24 characters and 32 hash
            // bytes become 44, giving 69 characters with the colon.
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Turned into an unchecked exception, so callers of hashPasscode and verifyPasscode
            // need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * After an add: the list shows the new account, and the next form starts empty.
     */
    public void onAccountAdded() {
        // Reload first, so the account list already shows the new entry when the next form opens
        // with the prefill cleared.
        reloadAccounts();
        prefillTitle = prefillAccountName = prefillIssuer = prefillSecretKey = "";
        prefillUserUuid = prefillTenantId = prefillApiKey = "";
        // Also drops asymmetric mode, so the next add starts in the normal secret-key mode.
        asymmetricMode = false;
    }

    public static boolean addAccount(String accountName, String secret, String issuer, String userUuid, String tenantId, String title, String apiKey) {
        OTPApplication app = getInstance();
        // Each commit writes one file synchronously and reports success. The && chain stops at the
        // first failure and returns false, and files written before that failure keep their
        // entries. All six files use the same accountName key, so an existing account of that name
        // is overwritten.
        return app.getPreferences("ACC_PREF_UPDATED").edit().putString(accountName, secret).commit()
                && app.getPreferences("ISSUER_PREF_UPDATED").edit().putString(accountName, issuer).commit()
                && app.getPreferences("TITLE_PREF_UPDATED").edit().putString(accountName, title).commit()
                && app.getPreferences("USERUUID_PREF_UPDATED").edit().putString(accountName, userUuid).commit()
                && app.getPreferences("TOTPTENANTID_PREF_UPDATED").edit().putString(accountName, tenantId).commit()
                && app.getPreferences("APIKEY_PREF_UPDATED").edit().putString(accountName, apiKey).commit();
    }

    public static boolean addServiceAccount(String accountName, String secret, String issuer, String serviceUuid, String characteristicUuid, String crypto,
                                            String userUuid, String tenantId, String title, String apiKey) {
        OTPApplication app = getInstance();
        // The service fields are written only when all six common writes in addAccount succeeded.
        return addAccount(accountName, secret, issuer, userUuid, tenantId, title, apiKey)
                && app.getPreferences("SERVICE_UUID_UPDATED").edit().putString(accountName, serviceUuid).commit()
                && app.getPreferences("CHARACTER_UUID_UPDATED").edit().putString(accountName, characteristicUuid).commit()
                && app.getPreferences("CRYPTO_UPDATED").edit().putString(accountName, crypto).commit();
    }

    /**
     * An account without a secret, holding the generated key pair.
     */
    public static boolean addKeyPairAccount(String accountName, String issuer, String userUuid, String tenantId, String title,
                                            String publicKey, String privateKey, String apiKey, boolean keyPairMode) {
        OTPApplication app = getInstance();
        // The secret is stored as "", so reloadAccounts still lists a key-pair account, with an
        // empty secret.
        return addAccount(accountName, "", issuer, userUuid, tenantId, title, apiKey)
                && app.getPreferences("PUBLIC_KEY_UPDATED").edit().putString(accountName, publicKey).commit()
                && app.getPreferences("PRIVATE_KEY_UPDATED").edit().putString(accountName, privateKey).commit();
    }

    /**
     * The device can show push notifications.
     */
    public boolean isPushEnabled() {
        // Reflects whether notifications are enabled for this app in the system settings.
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * The account is registered for push at CPNS.
     */
    public boolean isPushEnabledForAccount(String accountName) {
        // True as soon as any value is stored under the account name in USER_ID_TOKEN_UPDATED; the
        // value itself is not checked.
        return getPreferences("USER_ID_TOKEN_UPDATED").contains(accountName);
    }

    /**
     * The issuer name that the company's push accounts carry.
     */
    public String getIssuerName(String company) {
        return getString(R.string.HID_ISSUER_NAME);
    }

    public int getColorByName(String name) {
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and some color names, and
        // throws IllegalArgumentException for anything else.
        return Color.parseColor(name);
    }
}
