package unnamed;

/**
 * The CPNS endpoint: the server address stored as "url" in URL_UPDATED, plus "/SubmitRequest".
 * OTPApplication loads it at start and the server address page changes it.
 */
public class ServerConfig
{
    public static String submitUrl = "https://otp.server.example:8443/SubmitRequest";
}
