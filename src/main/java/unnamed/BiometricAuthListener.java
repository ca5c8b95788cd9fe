/*
 * Receives the outcomes of a biometric prompt, as BiometricAuthCallback passes them on.
 */
package unnamed;

import androidx.annotation.NonNull;

public interface BiometricAuthListener
{
    void onAuthenticationError(int errorCode, @NonNull CharSequence errString);

    void onAuthenticationSucceeded();

    void onAuthenticationFailed();
}
