package unnamed;

/**
 * Position in the 30 second one-time-password period.
 */
public class OtpClock
{
    public static int getElapsedSeconds()
    {
        return (int) (System.currentTimeMillis() / 1000L % 30L);
    }
}
