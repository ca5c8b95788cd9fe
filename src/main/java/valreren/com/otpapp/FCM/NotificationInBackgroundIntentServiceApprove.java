/*
 * Handles the approve action on a push notification and reports the approval to the server.
 * onHandleIntent stores the notification in pendingNotification, rewrites its history entry with
 * status 1, drops it from the two application-wide pending lists and, when a notification ID is
 * supplied, cancels the system notification and calls sendApproval. sendApproval reads the user's
 * account, tenant ID and API key from preferences and builds a TOTP code. It then posts a JSON
 * NotifyResult message on a separate thread, over HTTP or HTTPS depending on
 * ServerConfig.submitUrl. On failure, the error paths use pendingNotification to drop the entry
 * from the pending lists.
 */
package valreren.com.otpapp.FCM;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import valreren.com.otpapp.DataModel.CPNSNotification;
import valreren.com.otpapp.OTPApplication;
import valreren.com.totplib.OtpSourceException;
import valreren.com.totplib.TotpGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ContextTimeSource;
import unnamed.StreamUtils;
import unnamed.ServerConfig;

public class NotificationInBackgroundIntentServiceApprove extends IntentService {

    public Handler handler = new Handler();
    public static final String TAG = "NotificationInBackgroundIntentServiceApprove";
    /**
     * Set by onHandleIntent before sendApproval runs, and read later by sendApproval's error
     * paths, including those on the background thread; when it is null, an IO failure clears both
     * pending lists entirely.
     */
    public CPNSNotification pendingNotification = null;

    public NotificationInBackgroundIntentServiceApprove() {
        super("NotificationInBackgroundIntentServiceApprove");
    }

    public static String getTag() {
        return TAG;
    }


    /**
     * Matches by transaction ID and removes from both pending lists, which stay index-aligned.
     */
    public void removeFromPending(final CPNSNotification notification){
        // The i-- after a removal makes the loop recheck the slot that the next element shifted
        // into, so duplicates are all removed; with IDs [A,B,B] and target B, removal at i=1 moves
        // the second B to index 1, and i-- then i++ checks index 1 again.
        for (int i=0; i<OTPApplication.pendingNotifications.size();i++){
            if (OTPApplication.pendingNotifications.get(i).getTransactionID().equals(notification.getTransactionID())){
                OTPApplication.pendingNotifications.remove(i);
                OTPApplication.pendingNotificationItems.remove(i);
                i--;
            }
        }
    }

    public void sendApproval(final String userID, final String transactionid) {

        // Missing entries fall back to "default" for account and tenant, and to an empty API key,
        // which the message builder replaces with OTPApplication.defaultApiKey.
        String accountName = OTPApplication.getInstance().getPreferences("ACC_PREF_UPDATED").getString(userID, "default");
        String totptenantid = OTPApplication.getInstance().getPreferences("TOTPTENANTID_PREF_UPDATED").getString(userID, "default");
        String apikey = OTPApplication.getInstance().getPreferences("APIKEY_PREF_UPDATED").getString(userID, "");
        Log.i(TAG, "Current userID=" + userID);

        TotpGenerator otpSource = new TotpGenerator(30, new ContextTimeSource(OTPApplication.getInstance()));
        String otpPinCode;
        // The code is generated on the calling thread before any network work; if generation
        // fails, nothing is sent and the pending entry is dropped.
        try {
            otpPinCode = otpSource.generateOtp(accountName);
        } catch (OtpSourceException oe) {
            Log.d(TAG, "OTP generation failed");
            if (pendingNotification != null) {
                removeFromPending(pendingNotification);
            }
            return;
        }
        final String finalOtpPinCode = otpPinCode;
        // The request runs on a plain new thread, so sendApproval and onHandleIntent return before
        // the POST completes and the response is not awaited.
        new Thread() {
            @Override
            public void run() {
                Log.i(NotificationInBackgroundIntentServiceApprove.getTag(), "gcm authenticate task started");
                OutputStream os = null;
                InputStream inputStream = null;
                int resp_code = 0;
                String retString = null;
                try {
                    // The request body carries apiVersion, requestId, a route object, the method
                    // name, a "parms" array of key/val objects for APIKey, TransactionId and
                    // TenantId, and a "data" array with one NotifyResult entry.
                    JSONObject msgJObj = new JSONObject();
                    msgJObj.put("apiVersion", "1.0");
                    msgJObj.put("requestId", "123");
                    JSONObject routeJObj = new JSONObject();
                    routeJObj.put("src", OTPApplication.routeSource);
                    routeJObj.put("dest", "CPNS");
                    msgJObj.put("route", routeJObj);
                    msgJObj.put("method", "NotifyResult");
                    JSONArray params = new JSONArray();
                    JSONObject apikeyParamsObj = new JSONObject();
                    JSONObject txIdParamsObj = new JSONObject();
                    JSONObject tenantIDParamsObj = new JSONObject();
                    apikeyParamsObj.put("key", "APIKey");
                    if (!"".equals(apikey)){
                        apikeyParamsObj.put("val", apikey);
                    } else {
                        apikeyParamsObj.put("val", OTPApplication.defaultApiKey);
                    }
                    txIdParamsObj.put("key", "TransactionId");
                    txIdParamsObj.put("val", transactionid);
                    tenantIDParamsObj.put("key", "TenantId");
                    tenantIDParamsObj.put("val", totptenantid);
                    params.put(apikeyParamsObj);
                    params.put(txIdParamsObj);
                    params.put(tenantIDParamsObj);
                    msgJObj.put("parms", params);
                    JSONArray data = new JSONArray();
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("type", "NotifyResult");
                    // The OTP is embedded as JSON text inside a string value rather than as a
                    // nested object, so a code such as 123456 becomes the string {"OTP":
                    // "123456"}.
                    dataObj.put("content", "{\"OTP\": \"" + finalOtpPinCode + "\"}");
                    data.put(dataObj);
                    msgJObj.put("data", data);

                    // The transport is chosen by a substring test: any submit URL that lacks
                    // "https:" is opened as a plain HttpURLConnection.
                    if (!ServerConfig.submitUrl.contains("https:")) {
                        // HTTP:
                        URL url = new URL(ServerConfig.submitUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        os = conn.getOutputStream();
                        if (os != null) {
                            os.write(msgJObj.toString().getBytes());
                        }
                        Log.i(getTag(), "Approve send out");
                        resp_code = conn.getResponseCode();
                        // Only the error stream is read, so retString holds a body when the server
                        // reports an error; when getErrorStream returns null, retString is empty.
                        inputStream = conn.getErrorStream();
                        retString = (inputStream == null) ? "" : StreamUtils.readString(inputStream);
                    } else {
                        // HTTPS
                        try {
                            // A null connection is treated as an unreachable server: nothing is
                            // sent, and resp_code stays 0.
                            HttpsURLConnection conn = ValrerenFcmListenerService.openHttpsConnection(ServerConfig.submitUrl);
                            if (conn != null) {
                                conn.setRequestProperty("Content-Type", "application/json");
                                conn.setRequestMethod("POST");
                                conn.setDoOutput(true);
                                conn.setDoInput(true);
                                os = conn.getOutputStream();
                                os.write(msgJObj.toString().getBytes());
                                Log.i(getTag(), "CPNS Notify approve send out");
                                resp_code = conn.getResponseCode();
                                inputStream = conn.getErrorStream();
                                retString = (inputStream == null) ? "" : StreamUtils.readString(inputStream);
                            } else {
                                retString = "";
                                Log.i(getTag(), "Cannot Reach CPNS Server");
                            }
                        } catch (Exception e) {
                            Log.d(getTag(), "CPNS Notify approve failed");
                            retString = "";
                        }
                    }

                    // resp_code is 0 when no response was received, so that case takes the second
                    // branch.
                    if (resp_code >= 400) {
                        Log.i(getTag(), "CPNS Notify resp=" + retString);
                    } else {
                        Log.i(getTag(), "CPNS Notify resp=" + retString);
                    }
                } catch (JSONException e) {
                    Log.d(getTag(), "JSON exception");
                    if (pendingNotification != null) {
                        removeFromPending(pendingNotification);
                    }
                } catch (MalformedURLException e) {
                    Log.d(getTag(), "Malformed URL");
                    if (pendingNotification != null) {
                        removeFromPending(pendingNotification);
                    }
                } catch (ProtocolException e) {
                    Log.d(getTag(), "Protocol exception");
                    if (pendingNotification != null) {
                        removeFromPending(pendingNotification);
                    }
                } catch (IOException e) {
                    // Unlike the other handlers, this one clears both pending lists when no
                    // pendingNotification is set, rather than doing nothing.
                    Log.d(getTag(), "IO exception");
                    if (pendingNotification != null) {
                        removeFromPending(pendingNotification);
                    } else {
                        OTPApplication.pendingNotifications.clear();
                        OTPApplication.pendingNotificationItems.clear();
                    }
                } finally {
                    // Each stream is closed in its own try block, so a failure while closing the
                    // output stream does not prevent the input stream from being closed.
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException ie) {
                        Log.d(getTag(), "Failed to close OS");
                    }
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException ie) {
                        Log.d(getTag(), "Failed to close IS");
                    }
                }
            }
        }.start();
    }

    @Override
    public void onHandleIntent(Intent intent) {

        if (intent != null) {
            // The notification object is read from the "notification" extra and kept in the field
            // for sendApproval's failure handling.
            CPNSNotification notification = (CPNSNotification) intent.getExtras().get("notification");
            pendingNotification = notification;
            // The history entry is removed and re-added so that history holds one copy of the
            // transaction, now with status 1.
            CPNSNotification.removeNotificationFromHistory(notification.getTransactionID());
            notification.setStatus(1);
            CPNSNotification.addNotificationToHistory(notification);
            // This repeats removeFromPending inline and uses the same i-- step to keep both
            // index-aligned lists in step.
            for (int i=0; i<OTPApplication.pendingNotifications.size();i++){
                if (OTPApplication.pendingNotifications.get(i).getTransactionID().equals(notification.getTransactionID())){
                    OTPApplication.pendingNotifications.remove(i);
                    OTPApplication.pendingNotificationItems.remove(i);
                    i--;
                }
            }
            // Without a "notificationID" extra, the notification is still marked and removed from
            // the pending lists, but the system notification is not cancelled and no approval is
            // sent.
            if (intent.hasExtra("notificationID")) {
                int notificationID = (Integer) intent.getExtras().get("notificationID");
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationID);
                sendApproval(notification.getUserID(), notification.getTransactionID());
                // The log also reads the "transactionid" extra, which must be present alongside
                // notificationID for toString to succeed.
                Log.i(TAG, "Approve " + notificationID + " " + notification.getTransactionID() + " " + intent.getExtras().get("transactionid").toString());
            }
        }
    }
}
