/*
 * Responds to each Firebase instance ID token refresh by fetching the current token and starting
 * RegistrationIntentService with an intent that carries no extras.
 */
package valreren.com.otpapp.FCM;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ValrerenInstanceIDListenerService extends FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		
		Intent service = new Intent(this, RegistrationIntentService.class);
		startService(service);
	}
}
