package valreren.com.otpapp.FCM;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;
import android.widget.ListView;
import androidx.core.app.NotificationCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import valreren.com.otpapp.BarcodeCaptureActivity;
import valreren.com.otpapp.DataModel.CPNSNotification;
import valreren.com.otpapp.MainActivity;
import valreren.com.otpapp.NotificationListFragment;
import valreren.com.otpapp.OTPApplication;
import valreren.com.otpapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NotificationAdapter;
import unnamed.ServerConfig;
import unnamed.StreamUtils;

/**
 * Handles CPNS push messages. Depending on app state, it posts a system notification, queues the
 * request for the UI, refreshes the history list, or unregisters a user the app does not know.
 */
public class ValrerenFcmListenerService extends FirebaseMessagingService
{
	static public final String TAG = ValrerenFcmListenerService.class.getSimpleName();
	static public String getTag() { return TAG; }
	
	public String expiration = "";
	/**
	 * Stays null below Android O. In this class only ensureNotificationChannel sets it.
	 */
	public String channelId = null;
	public Boolean enabled = false;
	
	public CPNSNotification notification;
  public String asymOtp = "";
	
	@Override
	public void onDeletedMessages()
	{
		super.onDeletedMessages();
	}
	
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		super.onMessageReceived(message);
		Log.i(TAG, "Notification Received");
		
		// Retrieve the message, and display the content in the Alert Notification
		// and the Notification Area.
		
		String from          = message.getFrom();
		// Every key read with toString() must be present, or a NullPointerException ends the
		// method. Only asymOtp is optional.
		Map data = message.getData();
		String uuid      = data.get("userUUID").toString();
		String tenantId    = data.get("tenantid").toString();
		String user      = data.get("userid").toString();
		String msg           = data.get("msg").toString();
		String transaction   = data.get("transactionid").toString();
		String ok            = data.get("ok").toString();          // Text of the "ok"     button from the server.
		String cancel        = data.get("cancel").toString();      // Text of the "cancel" button from the server.
		String location      = data.get("location").toString();
		String date          = data.get("date").toString();
		
		// If the "ok" string is "Approve", change it to the localized
		// positive button string.
		String positiveOption = ok;
		String negativeOption = cancel;
		// Any other button text is shown exactly as the server sent it.
		if (ok != null && ok.equalsIgnoreCase("Approve"))
		{
			positiveOption = getString(R.string.notification_alert_pos_button);
		}
		
		// If the "cancel" string is "Deny", change it to the localized
		// negative button string.
		if (cancel != null && cancel.equalsIgnoreCase("Deny"))
		{
			negativeOption = getString(R.string.notification_alert_neg_button);
		}
		
		// Define the strings to screen.
		OTPApplication.currentUserId = user;
		OTPApplication.currentTransactionId = transaction;
		OTPApplication.positiveButtonText = positiveOption;
		OTPApplication.negativeButtonText = negativeOption;
		expiration      = data.get("expiration").toString();
		// Without asymOtp in the payload, both this field and OTPApplication.asymOtp are emptied.
		if(data.containsKey("asymOtp"))
		{
			asymOtp  = data.get("asymOtp").toString();
			OTPApplication.asymOtp = asymOtp;
		}
		else
		{
			asymOtp = OTPApplication.asymOtp = "";
		}
		notification    = new CPNSNotification(user, positiveOption, negativeOption, transaction, expiration, date, location);
		// The next message replaces the field before the Runnables below run on the UI thread.
		final CPNSNotification received = notification;
		
		// Check to see if the well formed userID is already registered in the app.
		OTPApplication        app    = OTPApplication.getInstance();
		// The user counts as registered only if the user ID is a key in ACC_PREF_UPDATED.
		Boolean exists       = app.getPreferences("ACC_PREF_UPDATED").contains(user);
		
		// showNotification also appends to both queues, so a background request is queued as well
		// as posted.
		if (OTPApplication.appInBackground && exists && !OTPApplication.barcodeCaptureActive) 
		{
			// Create a notification and send it to the notification area.
			showNotification(user, transaction, notification, msg);
			// Add the notification to the notification history.
			CPNSNotification.addNotificationToHistory(notification);
		}
		// Check the notification tab in the main activity.  If the user is there,
		// add the notification to the history and refresh the notification list.
		// So that the user can see this latest notification.
		if (!OTPApplication.appInBackground && exists && OTPApplication.notificationTabVisible)
		{
			// This case also matches the foreground branch below, so the request is queued there
			// too.
			CPNSNotification.addNotificationToHistory(notification);
			refreshNotificationList();
		}
		boolean topic = from.startsWith("/topics/");
		// While the scanner is open the request is only queued. Nothing is posted or refreshed.
		if (exists && OTPApplication.barcodeCaptureActive)
		{
			OTPApplication.pendingNotifications.add(notification);
			OTPApplication.pendingNotificationItems.add(notification.getExpiration());
		}
		// Both paths post to MainActivity.mainActivity, so it must be non-null even when
		// mainActivityActive is false.
		if (exists && !OTPApplication.appInBackground && !OTPApplication.barcodeCaptureActive)
		{
			if (OTPApplication.mainActivityActive)
			{
				MainActivity.mainActivity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						enqueueNotification(user, received);
						// The flag keeps a second NotificationQueueService from being started
						// while one is draining the queue.
						if (OTPApplication.pendingNotifications.size() > 0 && OTPApplication.queueServiceRunning == false)
						{
							Log.i(getTag(), "size=" + OTPApplication.pendingNotifications.size());
							
							Intent intent = new Intent(MainActivity.getContext(), NotificationQueueService.class);
							MainActivity.getContext().startService(intent);
						}
					}
				});
			}
			if (OTPApplication.mainActivityActive == false)
			{
				MainActivity.mainActivity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						enqueueNotificationSilently(user, received);
					}
				});
			}
		}
		else if(!exists)
		{
			// A message for an unknown user triggers an unregister request so the server stops
			// sending to this device.
			unregisterFromCpns(transaction,uuid,tenantId,user);
		}
	}
	
	// Adds the received notification and its expiration to the notification queue.
	public void enqueueNotification(final String userID, CPNSNotification notification)
	{
		// Both queues get one entry per request and grow in step.
		OTPApplication.pendingNotificationItems.add(notification.getExpiration());
		OTPApplication.pendingNotifications.add(notification);
	}
	
	/**
	 * Same appends as enqueueNotification, but no queue service is started.
	 */
	public void enqueueNotificationSilently(String userID, CPNSNotification notification)
	{
		OTPApplication.pendingNotificationItems.add(notification.getExpiration());
		OTPApplication.pendingNotifications.add(notification);
	}
	
	public final synchronized String ensureNotificationChannel()
	{
		// This is the same lock the synchronized modifier already holds, and re-entering it is
		// allowed.
		synchronized (this)
		{
			// First, determine if there is a need for a new notification
			// channel. Only needed for O and later, and then only when
			// one hasn't been created yet.
			if (channelId == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// There is a need for a new channel, so create the channel.
				// A channel's sound and importance cannot change after the channel is first
				// created. Edits here reach only fresh installs or a new channel ID.
				NotificationChannel notificationChannel = new NotificationChannel("GCM", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription(getString(R.string.notification_channel_description));
				notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
					.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
					.build());
				NotificationManager notificationManager = getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(notificationChannel);
				// Caching the ID skips the channel setup on later calls from this service
				// instance.
				channelId = "GCM";
			}
			// Returns null below O, where builders ignore the channel ID.
			return channelId;
		}
	}
	
	public final void showNotification(final String userID, final String transactionID, final CPNSNotification cpnsNotification, final String msg)
	{
		// The increment below reserves this ID. It serves as the notify() ID and as the request
		// code of all four PendingIntents.
		final int notificationID     = OTPApplication.nextNotificationId;                 // Local ID of the notification.  Used to manage notifications.
		String  okButtonString     = cpnsNotification.getOkButton();     // Text of the "ok"     button.
		String  cancelButtonString = cpnsNotification.getCancelButton(); // Text of the "cancel" button.
		
		// If the "ok" button is "Approve", change it to the localized
		// ok button string.
		if (okButtonString != null && okButtonString.equalsIgnoreCase("Approve"))
		{
			okButtonString = getString(R.string.notification_alert_pos_button);
		}
		
		// If the "cancel" button is "Deny", change it to the localized
		// cancel button string.
		if (cancelButtonString != null && cancelButtonString.equalsIgnoreCase("Deny"))
		{
			cancelButtonString = getString(R.string.notification_alert_neg_button);
		}
		
		Log.i(TAG, "notificationID=" + notificationID);
		OTPApplication.nextNotificationId++;
		
		// Create Positive Approve Button Pending Intent with NotificationInBackgroundIntentServiceApprove.java.
		// Create cpnsNotification Request ID with NotificationId.
		int approvePendingIntentRequestCode = notificationID;
		Intent approveIntent = new Intent(ValrerenFcmListenerService.this, NotificationInBackgroundIntentServiceApprove.class);
		approveIntent.putExtra("notificationID" , notificationID    );
		approveIntent.putExtra("userid"         , userID            );
		approveIntent.putExtra("transactionid"  , transactionID     );
		approveIntent.putExtra("okButtonText"   , okButtonString    );
		approveIntent.putExtra("cancelButtonText", cancelButtonString);
		approveIntent.putExtra("location",        cpnsNotification.getLocation()  );
		approveIntent.putExtra("date",            cpnsNotification.getDateString());
		approveIntent.putExtra("expiration",      cpnsNotification.getExpiration());
		// FLAG_UPDATE_CURRENT below replaces the extras of any existing PendingIntent with the
		// same code and target.
		approveIntent.putExtra("notification",    cpnsNotification);
		// Use the notification ID as the request code so each notification
		// gets its own pending intent.
		PendingIntent approvePendingIntent = PendingIntent.getService(this,
		approvePendingIntentRequestCode,
		approveIntent,
		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
		
		// Create Negative Deny Button Pending Intent with NotificationInBackgroundIntentServiceDeny.java.
		int denyPendingIntentRequestCode = notificationID;
		// Sharing the approve request code is fine because the target class differs, so the system
		// keeps the two PendingIntents apart.
		Intent denyIntent = new Intent(ValrerenFcmListenerService.this, NotificationInBackgroundIntentServiceDeny.class);
		denyIntent.putExtra("notificationID" , notificationID    );
		denyIntent.putExtra("userid"         , userID            );
		denyIntent.putExtra("transactionid"  , transactionID     );
		denyIntent.putExtra("okButtonText"   , okButtonString    );
		denyIntent.putExtra("cancelButtonText", cancelButtonString);
		denyIntent.putExtra("location",        cpnsNotification.getLocation()  );
		denyIntent.putExtra("date",            cpnsNotification.getDateString());
		denyIntent.putExtra("expiration",      cpnsNotification.getExpiration());
		denyIntent.putExtra("notification",    cpnsNotification);
		// Use the notification ID as the request code so each notification
		// gets its own pending intent.
		PendingIntent denyPendingIntent = PendingIntent.getService(this,
		denyPendingIntentRequestCode,
		denyIntent,
		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
		// Create Content Pending Intent with MainActivity.java.
		// Create intent request ID with notificationID.
		int contentPendingIntentRequestCode = notificationID;
		Intent contentIntent = new Intent(ValrerenFcmListenerService.this, MainActivity.class);
		contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ONE_SHOT lets the content tap fire only once. Android 12 and later require an
		// explicit mutability flag on every PendingIntent.
		contentIntent.putExtra("notification", cpnsNotification);
		// Use the notification ID as the request code so each notification
		// gets its own pending intent.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(ValrerenFcmListenerService.this,
		contentPendingIntentRequestCode,
		contentIntent,
		PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
		
		// Create Delete Pending Intent with NotificationInBackgroundIntentServiceDelete.java.
		// Create intent request ID with notificationID.
		int deletePendingIntentRequestCode = notificationID;
		Intent deleteIntent = new Intent(ValrerenFcmListenerService.this, NotificationInBackgroundIntentServiceDelete.class);
		deleteIntent.putExtra("notification", cpnsNotification);
		// Use the notification ID as the request code so each notification
		// gets its own pending intent.
		PendingIntent deletePendingIntent = PendingIntent.getService(ValrerenFcmListenerService.this,
		deletePendingIntentRequestCode,
		deleteIntent,
		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
		// This is used below to hide Approve and Deny while the device is locked.
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// Priority and builder sound matter only below O. From O on, the channel's importance and
		// sound apply.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ValrerenFcmListenerService.this, ensureNotificationChannel())
			.setSmallIcon(R.mipmap.notification_icon)                                        // Notification Icon
			.setContentTitle(getString(R.string.notification_content_title)) // Notification Content Title Text
			.setContentText(msg)                                                     // Notification Content Text
			.setAutoCancel(true)                                                    // Auto Cancel Notification
			.setContentIntent(contentPendingIntent)                                    // Content PendingIntent
			.setDeleteIntent(deletePendingIntent)                                     // Delete PendingIntent
			.setPriority(Notification.PRIORITY_HIGH)
			.setVisibility(Notification.VISIBILITY_PRIVATE);
		// On the lock screen the user must open the app to answer. VISIBILITY_PRIVATE also hides
		// the message text there.
		if (!keyguardManager.inKeyguardRestrictedInputMode())
		{
			// Labels come from the notification object, which already holds the localized text.
			// The locals above reach only the intent extras.
			builder
				.addAction(R.mipmap.image_notification_status_approve, cpnsNotification.getOkButton(),     approvePendingIntent)     // Notification Approve Action
				.addAction(R.mipmap.image_notification_status_deny,    cpnsNotification.getCancelButton(), denyPendingIntent);       // Notification Deny Action
		}
		// 26 is Android O, where the channel supplies the sound instead.
		if (Build.VERSION.SDK_INT < 26)
		{
			builder
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); // Notification Sound
		}
		// Post the notifications on the status bar.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with an ID already shown replaces that notification.
		notificationManager.notify(notificationID, builder.build());                                     // Show notification
		
		OTPApplication.pendingNotificationItems.add(cpnsNotification.getExpiration());
		OTPApplication.pendingNotifications.add(cpnsNotification);
		
		Log.i(TAG, "final notificationID=" + notificationID);
	}
	
	public final void refreshNotificationList()
	{
		MainActivity.mainActivity.runOnUiThread(
		new Runnable()
		{
			@Override
			public void run()
			{
				// With the scanner open, the scanner is finished instead of rebuilding the list,
				// and barcodeCaptureInterrupted is set first.
				if (OTPApplication.barcodeCaptureActive)
				{
					OTPApplication.barcodeCaptureInterrupted = true;
					BarcodeCaptureActivity.activity.finish();
				}
				else
				{
					// When we get an authentication request, switch to the notification tab.
					if (OTPApplication.mainActivityActive)
					{
						TabLayout tabLayout = MainActivity.mainActivity.findViewById(R.id.main_activity_tabLayout);
						// Index 1 is the notification tab. getTabAt returns null if the layout has
						// fewer than two tabs.
						tabLayout.getTabAt(1).select();
					}

                        /* This implementation is not very efficient, because the
                           entire list of notifications is created from scratch.  */
					ArrayList<CPNSNotification> notificationList = CPNSNotification.getNotificationList();

                        /* When there is no notification list on screen, the
                           activity (stored in the static hostActivity variable)
                           will be null.  */
					if (NotificationListFragment.hostActivity != null)
					{
						// Send the notification to the notification area.
						ListView list = NotificationListFragment.hostActivity.findViewById(R.id.notification_fragment_list);
						
						if (list != null)
						{
							// A new adapter is built over the full history every time.
							list.setAdapter(new NotificationAdapter(NotificationListFragment.hostActivity, notificationList));
						}
					}
				}
			}
		});
	}
	
	// Opens an HTTPS connection, or returns null if it cannot be opened.
	public static HttpsURLConnection openHttpsConnection(String urlString)
	{
		HttpsURLConnection conn = null;
		try
		{
			URL url = new URL(urlString);
			// The cast throws for a plain http URL, so that case also returns null, as do
			// malformed URLs and I/O failures.
			conn = (HttpsURLConnection) url.openConnection();
		} catch (Exception ex)
		{
			return null;
		}
		return conn;
	}
	
	// Unregister from CPNS if the user is not in the accounts.
	public void unregisterFromCpns(final String transaction, final String uuid, final String tenantId, final String user)
	{
		// Network I/O runs on its own thread, so onMessageReceived returns without waiting for the
		// server.
		Thread t = new Thread()
		{
			public void run()
			{
				// This is the per-user key saved at registration. A missing entry reads as "".
				String cpnsApiKey = OTPApplication.getInstance().getPreferences("APIKEY_PREF_UPDATED").getString(user, "");
				
				Log.i("Un-Registration CPNS Thread", "CPNS thread is starting.");
				
				OutputStream outputStream = null;
				InputStream   inputStream = null;
				
				try
				{
					JSONObject postData = new JSONObject();
					postData.put("apiVersion", "1.0");
					postData.put("requestId", "123");
					
					JSONObject route = new JSONObject();
					route.put("src", OTPApplication.routeSource);
					route.put("dest", "CPNS");
					postData.put("route", route);
					
					postData.put("method", "UnRegister");
					
					JSONArray parms = new JSONArray();
					JSONObject apiKeyParm = new JSONObject();
					apiKeyParm.put("key", "APIKey");
					// Missing and empty per-user keys both fall back to defaultApiKey.
					if(!"".equals(cpnsApiKey))
					{
						apiKeyParm.put("val", cpnsApiKey );
					}
					else
					{
						apiKeyParm.put("val", OTPApplication.defaultApiKey );
					}
					parms.put(apiKeyParm);
					postData.put("parms", parms);
					
					JSONObject content = new JSONObject();
					// String.valueOf writes the text "null" for a null value, e.g. "HwId":"null".
					content.put("id", String.valueOf(transaction));
					content.put("UserUUID", String.valueOf(uuid));
					content.put("HwId", String.valueOf(OTPApplication.hardwareId));
					content.put("TenantId", String.valueOf(tenantId));
					content.put("DeviceToken", String.valueOf(OTPApplication.deviceToken));
					
					JSONArray data = new JSONArray();
					JSONObject transactionObj = new JSONObject();
					transactionObj.put("type", "transaction");
					// The content is sent as a JSON string inside the JSON, not as a nested
					// object.
					transactionObj.put("content", content.toString());
					data.put(transactionObj);
					JSONObject secondTransactionObj = new JSONObject();
					secondTransactionObj.put("type", "transaction");
					secondTransactionObj.put("content", content.toString());
					data.put(secondTransactionObj);
					
					postData.put("data", data);
					
					// Post the un-register request to CPNS.
					Log.i("CPNS Request", "UnRegister");
					
					// If the Web Server URL contains "https:" we will assume that the SSL handshake should be performed.
					if (ServerConfig.submitUrl.contains("https:"))
					{
						try
						{
							// The check matches "https:" anywhere in the URL, not only as the
							// scheme.
							HttpsURLConnection myConnection = openHttpsConnection(ServerConfig.submitUrl);
							
							if (myConnection == null)
							{
								Log.i("CPNS Error", "Cannot Reach CPNS Server");
							}
							else
							{
								// Set the connection mode to Do Output, and Do Input modes so we can send and receive.
								myConnection.setRequestProperty("Content-Type", "application/json");
								myConnection.setRequestMethod("POST");
								myConnection.setDoOutput(true);
								myConnection.setDoInput(true);
								
								// Connect to the server and create a stream.
								outputStream = myConnection.getOutputStream();
								
								if (outputStream != null)
								{
									// getBytes() uses the platform charset, which on Android is
									// UTF-8.
									outputStream.write(postData.toString().getBytes());
								}
								
								// Get Response
								inputStream = myConnection.getInputStream();
								
								// Output the response.
								Log.i("CPNS Response", "" + (inputStream != null ? StreamUtils.readString(inputStream) : ""));
							}
						}
						catch (Exception e)
						{
							// getInputStream throws for HTTP error statuses, so a rejected request
							// lands here and its body is not logged.
							e.printStackTrace();
						}
					}
					else
					{
						// If the web server doesn't use SSL, post the data via an HttpUrlConnection.
						HttpURLConnection myConnection = (HttpURLConnection) new URL(ServerConfig.submitUrl).openConnection();
						
						// Set the connection mode to Do Output, and Do Input modes so we can send and receive.
						myConnection.setRequestProperty("Content-Type", "application/json");
						myConnection.setRequestMethod("POST");
						myConnection.setDoOutput(true);
						myConnection.setDoInput(true);
						
						// Connect to the server and create a stream.
						outputStream = myConnection.getOutputStream();
						
						if (outputStream != null)
						{
							outputStream.write(postData.toString().getBytes());
						}
						
						// Get Response
						inputStream = myConnection.getInputStream();
						
						// Output the response.
						Log.i("CPNS Response", "" + (inputStream != null ? StreamUtils.readString(inputStream) : ""));
					}
				}
				catch (IOException e)
				{
					// The plain-HTTP branch has no inner catch, so its I/O failures, including
					// error statuses, end up here.
					Log.i("CPNS Error", "Unable to un-register");
					e.printStackTrace();
				}
				catch (JSONException e_json)
				{
					e_json.printStackTrace();
				}
				finally
				{
					// The streams are closed on every path. A failed close is only logged.
					if(outputStream != null)
					{
						try
						{
							outputStream.close();
						}
						catch (IOException ioe)
						{
							Log.i("outputStream", "Error Closing outputStream.");
						}
					}
					
					if(inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (IOException ioe)
						{
							Log.i("inputStream", "Error Closing inputStream.");
						}
					}
				}
				
				Log.i("Thread","Thread is finish.");
			}
		};
		t.start();
	}
}
