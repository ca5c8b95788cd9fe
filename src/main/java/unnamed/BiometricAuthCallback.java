/*
 * Adapts the biometric prompt's callback to BiometricAuthListener, passing error codes and
 * messages through unchanged.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

/**
 * Hands the biometric prompt's results to a listener.
 */
public class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback
{
    public final BiometricAuthListener listener;

    public BiometricAuthCallback(BiometricAuthListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString)
    {
        listener.onAuthenticationError(errorCode, errString);
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result)
    {
        // The authentication result, including any crypto object it carries, is not passed on; the
        // listener only learns that it succeeded.
        listener.onAuthenticationSucceeded();
    }

    @Override
    public void onAuthenticationFailed()
    {
        listener.onAuthenticationFailed();
    }
}
