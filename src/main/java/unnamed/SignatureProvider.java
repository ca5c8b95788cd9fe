package unnamed;

import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * The signature a fingerprint sign-in unlocks: made from an EC key in the Android key store that
 * needs the user's authentication.
 */
public class SignatureProvider
{
    public static final String KEY_NAME = "fingerprint_sign_in";

    /**
     * Returns null when the key store or the key can't be had.
     */
    public static Signature getSignature(Activity activity)
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_NAME))
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(true)
                        .build());
                generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign((PrivateKey) keyStore.getKey(KEY_NAME, null));
            return signature;
        } catch (Exception e)
        {
            return null;
        }
    }
}
