package valreren.com.otpapp;

import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's part: the token Firebase has issued to this device (none without Google's servers). */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    public static String token = "device-token-1";

    @Implementation
    public String getToken() {
        return token;
    }
}
