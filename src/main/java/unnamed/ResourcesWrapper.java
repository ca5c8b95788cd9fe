package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Resources that read the same assets, metrics and configuration as the wrapped ones, and can
 * still reach the wrapped ones' drawables.
 */
public class ResourcesWrapper extends Resources
{
    public final Resources wrappedResources;

    public ResourcesWrapper(Resources wrappedResources)
    {
        super(wrappedResources.getAssets(), wrappedResources.getDisplayMetrics(), wrappedResources.getConfiguration());
        this.wrappedResources = wrappedResources;
    }

    public Drawable getWrappedDrawable(int id)
    {
        return wrappedResources.getDrawable(id);
    }
}
