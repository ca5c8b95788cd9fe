/*
 * Wraps a Resources object so that drawable lookups go through ResourceDrawableManager with the
 * held context while that context is still reachable, and fall back to the wrapped resources once
 * it has been collected.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public class ContextAwareResources extends ResourcesWrapper
{
    public static boolean enabled;
    /**
     * A weak reference, so this wrapper does not keep the context alive.
     */
    public final WeakReference<Context> contextRef;

    public ContextAwareResources(Context context, Resources wrappedResources)
    {
        super(wrappedResources);
        this.contextRef = new WeakReference<>(context);
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    // Always reports false; the flag is only read.
    public static boolean isLegacy()
    {
        isEnabled();
        return false;
    }

    @Override
    public Drawable getDrawable(int id)
    {
        Context context = this.contextRef.get();
        return context != null ? ResourceDrawableManager.get().loadDrawable(context, this, id) : getWrappedDrawable(id);
    }
}
