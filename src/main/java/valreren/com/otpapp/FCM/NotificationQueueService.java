/*
 * Works through OTPApplication's pending queue in one chain of dialogs. onStartCommand starts the
 * chain only if none is running. showNext pops entries until one has not expired, builds its
 * dialog and passes it to BarcodeCaptureActivity's expiry handler, and the dialog's dismissal
 * calls showNext again. pendingNotifications and pendingNotificationItems are parallel lists: a
 * request and its expiration string share an index. When the queue runs empty, the flags are
 * cleared and the service stops.
 */
package valreren.com.otpapp.FCM;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import valreren.com.otpapp.BarcodeCaptureActivity;
import valreren.com.otpapp.DataModel.CPNSNotification;
import valreren.com.otpapp.MainActivity;
import valreren.com.otpapp.OTPApplication;
import valreren.com.otpapp.R;

/**
 * Shows the queued sign-in requests in the app, one after the other, each until it is answered or
 * expires; expired ones are dropped. The ok / cancel buttons start the Approve / Deny services.
 */
public class NotificationQueueService extends Service {
    public final Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag keeps a second start from opening a parallel chain of dialogs while one is
        // already under way.
        if (!OTPApplication.queueServiceRunning) {
            OTPApplication.queueServiceRunning = true;
            showNext();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void showNext() {
        while (!OTPApplication.pendingNotifications.isEmpty()) {
            // Both lists are popped together from the front so they stay aligned; an expired entry
            // is simply discarded.
            final CPNSNotification notification = OTPApplication.pendingNotifications.remove(0);
            String expiration = OTPApplication.pendingNotificationItems.remove(0);
            if (BarcodeCaptureActivity.isExpire(expiration)) {
                continue;
            }
            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.mainActivity)
                    .setTitle(R.string.notification_content_title)
                    .setMessage(notification.getUserID() + "\n" + notification.getLocation() + "\n" + notification.getDate())
                    .setPositiveButton(notification.getOkButton(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            answer(NotificationInBackgroundIntentServiceApprove.class, notification);
                        }
                    })
                    .setNegativeButton(notification.getCancelButton(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            answer(NotificationInBackgroundIntentServiceDeny.class, notification);
                        }
                    })
                    .create();
            // Dismissal moves the queue on to the next request, whether a button click, a cancel
            // or the timeout below closed the dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    OTPApplication.expiryDialogShowing = false;
                    showNext();
                }
            });
            // BarcodeCaptureActivity.expiryHandler shows it while it has not expired
            OTPApplication.expiryTimes.add(expiration);
            OTPApplication.expiryDialogs.add(dialog);
            Message message = BarcodeCaptureActivity.expiryHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("what", 0);
            message.setData(data);
            message.sendToTarget();
            // Closes the dialog once the request's expiration seconds pass, and cancel() triggers
            // the dismiss listener above; an expiration of 30 gives a delay of 30000 ms.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }, CPNSNotification.getExpirationSeconds(notification) * 1000L);
            // Each call handles one dialog; the loop resumes when the dismiss listener calls
            // showNext.
            return;
        }
        OTPApplication.queueServiceRunning = false;
        OTPApplication.hasPendingNotification = false;
        stopSelf();
    }

    public void answer(Class<?> service, CPNSNotification notification) {
        Intent intent = new Intent(this, service);
        intent.putExtra("notification", notification);
        // Each answer takes a new notification id from the shared counter, which is incremented
        // after use.
        intent.putExtra("notificationID", OTPApplication.nextNotificationId++);
        intent.putExtra("userid", notification.getUserID());
        intent.putExtra("transactionid", notification.getTransactionID());
        startService(intent);
    }
}
