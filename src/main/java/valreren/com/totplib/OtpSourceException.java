package valreren.com.totplib;

/**
 * Thrown when no one-time password can be made from a secret, e.g. one that is not Base32.
 */
public class OtpSourceException extends Exception {
    public OtpSourceException(String message) {
        super(message);
    }
}
