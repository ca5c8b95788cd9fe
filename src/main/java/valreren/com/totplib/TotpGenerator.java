package valreren.com.totplib;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ContextTimeSource;

/**
 * Time-based one-time passwords (RFC 6238): HMAC-SHA1 over the number of whole steps since the
 * epoch, truncated to 6 digits, from a Base32 secret (RFC 4648).
 */
public class TotpGenerator {
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final int DIGITS = 6;

    private final int step;
    private final ContextTimeSource timeSource;

    public TotpGenerator(int step, ContextTimeSource timeSource) {
        this.step = step;
        this.timeSource = timeSource;
    }

    /**
     * The code for the current step, zero-padded to 6 digits. Spaces and '=' padding in the secret
     * are ignored and letters may be lower case; anything else that is not Base32 throws.
     */
    public String generateOtp(String secret) throws OtpSourceException {
        byte[] key = decodeBase32(secret);
        long counter = timeSource.now() / 1000L / step;
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) counter;
            counter >>>= 8;
        }
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            hash = mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new OtpSourceException("HMAC-SHA1 is not available");
        }
        // dynamic truncation (RFC 4226, 5.3)
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format(Locale.US, "%06d", binary % 1000000);
    }

    private static byte[] decodeBase32(String secret) throws OtpSourceException {
        String text = secret.replace(" ", "").replace("=", "").toUpperCase(Locale.US);
        if (text.isEmpty()) {
            throw new OtpSourceException("Empty secret");
        }
        byte[] result = new byte[text.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (char c : text.toCharArray()) {
            int value = BASE32_ALPHABET.indexOf(c);
            if (value < 0) {
                throw new OtpSourceException("Not a Base32 secret");
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                if (index < result.length) {
                    result[index++] = (byte) (buffer >> bits);
                }
            }
        }
        if (result.length == 0) {
            throw new OtpSourceException("Secret too short");
        }
        return result;
    }
}
