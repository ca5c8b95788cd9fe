package unnamed;

import android.content.Context;

/**
 * The clock one-time passwords are made from.
 */
public class ContextTimeSource
{
    public final Context context;

    public ContextTimeSource(Context context)
    {
        this.context = context;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long now()
    {
        return System.currentTimeMillis();
    }
}
