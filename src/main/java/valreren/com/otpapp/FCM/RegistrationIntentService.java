/*
 * Runs on the IntentService worker thread, so the blocking HTTP calls in register happen off the
 * main thread. onHandleIntent first refreshes OTPApplication.deviceToken. It then calls register
 * once for the given account, or once for each key of USER_ID_TOKEN_UPDATED, and folds the results
 * into one flag. register builds a CPNS JSON envelope, posts it to ServerConfig.submitUrl and
 * records the outcome in shared preferences keyed by user id.
 */
package valreren.com.otpapp.FCM;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import valreren.com.otpapp.MainActivity;
import valreren.com.otpapp.OTPApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServerConfig;
import unnamed.StreamUtils;

/**
 * Registers push accounts at CPNS with this device's Firebase token. With the extras userid,
 * useruuid and tenantid it registers that account and then returns to the accounts page; without
 * them (a new token) it registers every account registered before. A failure reaches the user
 * through MainActivity.registerFailedHandler.
 */
public class RegistrationIntentService extends IntentService {
    public static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A null token makes every register call below fail without sending a request.
        OTPApplication.deviceToken = FirebaseInstanceId.getInstance().getToken();
        OTPApplication app = OTPApplication.getInstance();
        boolean registered = true;
        if (intent != null && intent.hasExtra("userid")) {
            registered = register(intent.getStringExtra("userid"), intent.getStringExtra("useruuid"), intent.getStringExtra("tenantid"));
            if (registered) {
                // The screen moves only on success; MainActivity's receiver for this action
                // selects the accounts tab.
                Intent swap = new Intent("swaptoAccount").setPackage("valreren.com.otpapp");
                LocalBroadcastManager.getInstance(this).sendBroadcast(swap);
            }
        } else {
            SharedPreferences userUuids = app.getPreferences("USERUUID_PREF_UPDATED");
            SharedPreferences tenantIds = app.getPreferences("TOTPTENANTID_PREF_UPDATED");
            // The stored token map doubles as the list of registered user ids; a missing uuid or
            // tenant entry is sent as an empty string.
            for (Map.Entry<String, ?> entry : app.getPreferences("USER_ID_TOKEN_UPDATED").getAll().entrySet()) {
                String userId = entry.getKey();
                // &= does not short-circuit, so every account is tried even after one fails; with
                // three accounts and the second failing, all three are sent and registered ends
                // false.
                registered &= register(userId, userUuids.getString(userId, ""), tenantIds.getString(userId, ""));
            }
        }
        if (!registered) {
            // Message 1 rather than 0 makes MainActivity report a registration failure and return
            // to the accounts page.
            MainActivity.registerFailedHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Sends "Register" and, when CPNS answers Status 0, stores the account's token, hardware id and
     * enrollment.
     */
    public boolean register(String userId, String userUuid, String tenantId) {
        OTPApplication app = OTPApplication.getInstance();
        String token = OTPApplication.deviceToken;
        // An empty stored key means the APIKey parameter carries OTPApplication.defaultApiKey
        // instead.
        String apiKey = app.getPreferences("APIKEY_PREF_UPDATED").getString(userId, "");
        boolean registered = false;
        if (token != null) {
            try {
                JSONObject request = new JSONObject();
                request.put("apiVersion", "1.0");
                request.put("requestId", "123");
                JSONObject route = new JSONObject();
                route.put("src", OTPApplication.routeSource);
                route.put("dest", "CPNS");
                request.put("route", route);
                request.put("method", "Register");
                JSONArray parms = new JSONArray();
                JSONObject apiKeyParm = new JSONObject();
                apiKeyParm.put("key", "APIKey");
                apiKeyParm.put("val", apiKey.isEmpty() ? OTPApplication.defaultApiKey : apiKey);
                parms.put(apiKeyParm);
                request.put("parms", parms);
                JSONObject account = new JSONObject();
                account.put("OS", "Android");
                account.put("HwId", OTPApplication.hardwareId);
                account.put("TenantId", tenantId);
                account.put("UserId", userId);
                account.put("UserUUID", userUuid);
                account.put("DeviceToken", token);
                JSONObject accountData = new JSONObject();
                accountData.put("type", "account");
                // The account object is embedded as a JSON string inside content, not as a nested
                // object.
                accountData.put("content", account.toString());
                JSONArray data = new JSONArray();
                data.put(accountData);
                request.put("data", data);

                HttpURLConnection connection = (HttpURLConnection) new URL(ServerConfig.submitUrl).openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes());
                }
                try (InputStream in = connection.getInputStream()) {
                    // Success needs a parsable body whose Status is exactly 0, and a missing
                    // Status reads as -1. An HTTP error status makes getInputStream throw, which
                    // ends in the catch with registered still false.
                    registered = new JSONObject(StreamUtils.readString(in)).optInt("Status", -1) == 0;
                }
            } catch (IOException | JSONException e) {
                Log.i(TAG, "Cannot register at CPNS", e);
            }
        }
        if (registered) {
            // The token is stored both ways, user id to token and token to user id, along with the
            // hardware id that was sent.
            app.getPreferences("USER_ID_TOKEN_UPDATED").edit().putString(userId, token).commit();
            app.getPreferences("TOKEN_UPDATED").edit().putString(token, userId).commit();
            app.getPreferences("HARDWARE_ID_UPDATED").edit().putString(userId, OTPApplication.hardwareId).commit();
        }
        // Written on failure too, so a failed retry marks an account that was enrolled before as
        // false.
        app.getPreferences("ENROLLMENT_STATUS").edit().putBoolean(userId, registered).commit();
        return registered;
    }
}
