/*
 * Records a denial of a pending notification and reports it to a server. onHandleIntent takes a
 * CPNSNotification from the intent, stores it again in history with status -1 and drops it from
 * the two shared pending lists in OTPApplication. When a notificationID extra is present, it also
 * cancels the system notification and calls sendDenyResult. sendDenyResult builds a JSON
 * NotifyResult request and POSTs it on a new thread, over plain HTTP or HTTPS depending on
 * ServerConfig.submitUrl. The notification field is set in onHandleIntent before the thread
 * starts, so the thread's failure handlers can use it to prune the pending lists again.
 */
package valreren.com.otpapp.FCM;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import valreren.com.otpapp.DataModel.CPNSNotification;
import valreren.com.otpapp.OTPApplication;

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

import unnamed.StreamUtils;
import unnamed.ServerConfig;

public class NotificationInBackgroundIntentServiceDeny extends IntentService {

  // Pending notification that is dropped from the pending lists when sending the result fails
  public CPNSNotification notification;

  public NotificationInBackgroundIntentServiceDeny() {
    super("NotificationInBackgroundIntentServiceDeny");
  }

  /**
   * Looks up the tenant id and API key stored for this user, then returns at once while a separate
   * thread sends the request. Missing preferences give "default" and "", and an empty key is later
   * replaced by OTPApplication.defaultApiKey.
   */
  public void sendDenyResult(final String userId, final String transactionId) {
    // Both values are read on the calling thread and captured as finals for use inside the thread.
    final String tenantId = OTPApplication.getInstance().getPreferences("TOTPTENANTID_PREF_UPDATED").getString(userId, "default");
    final String apiKey = OTPApplication.getInstance().getPreferences("APIKEY_PREF_UPDATED").getString(userId, "");

    Thread thread = new Thread() {
      public void run() {
        Log.i("gcm authenticate task", "start");
        Log.i("gcm deny", "Authenticate denied");

        JSONObject requestData = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        int responseCode = 0;
        String responseString = "";

        try {
          requestData = new JSONObject();
          requestData.put("apiVersion", "1.0");
          requestData.put("requestId", "123");
          JSONObject route = new JSONObject();
          route.put("src", OTPApplication.routeSource);
          route.put("dest", "CPNS");
          requestData.put("route", route);
          requestData.put("method", "NotifyResult");

          // The parms array holds key/val pairs in the order APIKey, TransactionId, TenantId.
          JSONArray array = new JSONArray();

          JSONObject apikeyObj = new JSONObject();
          apikeyObj.put("key", "APIKey");
          if (!"".equals(apiKey)) {
            apikeyObj.put("val", apiKey);
          }
          else {
            apikeyObj.put("val", OTPApplication.defaultApiKey);
          }

          JSONObject transactionidObj = new JSONObject();
          transactionidObj.put("key", "TransactionId");
          transactionidObj.put("val", transactionId);

          JSONObject tenantObj = new JSONObject();
          tenantObj.put("key", "TenantId");
          tenantObj.put("val", tenantId);

          array.put(apikeyObj);
          array.put(transactionidObj);
          array.put(tenantObj);

          requestData.put("parms", array);

          JSONArray data = new JSONArray();
          JSONObject data0 = new JSONObject();
          data0.put("type", "NotifyResult");
          // The content is a JSON text placed inside a string, not a nested JSON object.
          data0.put("content", "{\"OTP\": \"Denied\"}");
          data.put(data0);
          requestData.put("data", data);

          // The API key is left out of the log
          Log.i("CPNS Notify Result", data.toString());

          URL url;
          HttpURLConnection connection = null;

          if (!ServerConfig.submitUrl.contains("https:")) {
            url = new URL(ServerConfig.submitUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            outputStream = connection.getOutputStream();
            if(outputStream != null) {
              outputStream.write(requestData.toString().getBytes());
            }
            Log.i("CPNS Notify", "Deny send out");
            responseCode = connection.getResponseCode();
            // Only the error stream is read here, and getErrorStream returns null for a successful
            // response, so responseString stays "" in that case.
            inputStream = connection.getErrorStream();
            if (inputStream != null) {
              responseString = StreamUtils.readString(inputStream);
            }
            Log.i("Error Code", "" + responseCode);
          }
          else {
            // This inner try catches every exception on the HTTPS path. An IOException raised here
            // therefore never reaches the outer handlers that prune the pending lists.
            try {
              HttpsURLConnection httpsConnection = ValrerenFcmListenerService.openHttpsConnection(ServerConfig.submitUrl);
              // If the helper returns null, nothing is sent and responseCode stays 0.
              if (httpsConnection != null) {
                httpsConnection.setRequestProperty("Content-Type", "application/json");
                httpsConnection.setRequestMethod("POST");
                httpsConnection.setDoOutput(true);
                httpsConnection.setDoInput(true);

                outputStream = httpsConnection.getOutputStream();
                outputStream.write(requestData.toString().getBytes());
                Log.i("CPNS Notify", "Deny send out");
                responseCode = httpsConnection.getResponseCode();
                inputStream = httpsConnection.getInputStream();
                responseString = StreamUtils.readString(inputStream);
              }
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }

          // Both branches log the same text. A responseCode of 0, meaning no response was
          // obtained, also falls in the first branch.
          if (responseCode < 400) {
            Log.i("CPNS Notify Response", "" + responseString);
          } else {
            Log.i("CPNS Notify Response", "" + responseString);

          }
        } catch (JSONException e) {
          e.printStackTrace();
          if (notification != null) {
            removePendingNotification(notification);
          }
        } catch (MalformedURLException e) {
          e.printStackTrace();
          if (notification != null) {
            removePendingNotification(notification);
          }
        } catch (ProtocolException e) {
          e.printStackTrace();
          if (notification != null) {
            removePendingNotification(notification);
          }
        } catch (IOException e) {
          // On an IOException with no stored notification, both pending lists are emptied
          // completely, not just the entries for this transaction.
          e.printStackTrace();
          if (notification != null) {
            removePendingNotification(notification);
          } else {
            OTPApplication.pendingNotifications.clear();
            OTPApplication.pendingNotificationItems.clear();
          }
        }
        finally {
          // The streams are closed separately so that a failure closing one does not skip closing
          // the other.
          if (outputStream != null) {
            try {
              outputStream.close();
            } catch (IOException e2) {
              Log.i("outputStream", "Error Closing outputStream.");
            }
          }
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException e3) {
              Log.i("inputStream", "Error Closing inputStream.");
            }
          }
        }
      }
    };
    thread.start();
  }

  public void removePendingNotification(CPNSNotification notification) {
    // pendingNotifications and pendingNotificationItems are treated as parallel lists, so the same
    // index is removed from both. The i-- re-checks the slot that the next element shifts into.
    // For example, with [A,B,B,C] and target B, index 1 is removed and index 1 is checked again,
    // where the second B now sits.
    for (int i = 0; i < OTPApplication.pendingNotifications.size(); i++) {
      if (OTPApplication.pendingNotifications.get(i).getTransactionID().equals(notification.getTransactionID())) {
        OTPApplication.pendingNotifications.remove(i);
        OTPApplication.pendingNotificationItems.remove(i);
        i--;
      }
    }
  }

  @Override
  public void onHandleIntent(Intent intent) {
    if(intent != null) {
      // The intent is expected to carry extras with a "notification" entry.
      CPNSNotification notification =(CPNSNotification) intent.getExtras().get("notification");
      this.notification = notification;
      // The old history entry for this transaction is removed first, so that adding it back with
      // status -1 leaves one updated entry.
      CPNSNotification.removeNotificationFromHistory(notification.getTransactionID());
      notification.setStatus(-1);
      CPNSNotification.addNotificationToHistory(notification);

      // This is the same removal loop as removePendingNotification, run at once so the pending
      // lists are updated before any network call.
      for (int i = 0; i < OTPApplication.pendingNotifications.size(); i++) {
        if (OTPApplication.pendingNotifications.get(i).getTransactionID().equals(notification.getTransactionID())) {
          OTPApplication.pendingNotifications.remove(i);
          OTPApplication.pendingNotificationItems.remove(i);
          i--;
        }
      }

      // Without a notificationID extra, only local state changes: no notification is cancelled and
      // no deny result is sent.
      if (intent.hasExtra("notificationID")) {
        int notificationID = (Integer) intent.getExtras().get("notificationID");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(notificationID);
        // The server call runs on its own thread, so onHandleIntent returns without waiting for
        // the network.
        sendDenyResult(notification.getUserID(), notification.getTransactionID());

        Log.i("Notification Action", "Deny " + notificationID + " " + notification.getTransactionID());
      }
    }
  }
}
