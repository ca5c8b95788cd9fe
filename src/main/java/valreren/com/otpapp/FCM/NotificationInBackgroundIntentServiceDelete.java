package valreren.com.otpapp.FCM;

import android.app.IntentService;
import android.content.Intent;

import valreren.com.otpapp.DataModel.CPNSNotification;
import valreren.com.otpapp.OTPApplication;

/**
 * Runs when a sign-in request's notification is dismissed: the request leaves the pending lists,
 * so it is not shown in the app afterwards.
 */
public class NotificationInBackgroundIntentServiceDelete extends IntentService {

    public NotificationInBackgroundIntentServiceDelete() {
        super("NotificationInBackgroundIntentServiceDelete");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            CPNSNotification notification = (CPNSNotification) intent.getSerializableExtra("notification");
            // both lists lose the same index, so they stay aligned
            for (int i = OTPApplication.pendingNotifications.size() - 1; i >= 0; i--) {
                if (OTPApplication.pendingNotifications.get(i).getTransactionID().equals(notification.getTransactionID())) {
                    OTPApplication.pendingNotifications.remove(i);
                    OTPApplication.pendingNotificationItems.remove(i);
                }
            }
        }
    }
}
