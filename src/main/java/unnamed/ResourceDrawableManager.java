package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables with the theme of the context that asks for them.
 */
public class ResourceDrawableManager
{
    public static final ResourceDrawableManager INSTANCE = new ResourceDrawableManager();

    public static ResourceDrawableManager get()
    {
        return INSTANCE;
    }

    public Drawable loadDrawable(Context context, Resources resources, int id)
    {
        return resources.getDrawable(id, context.getTheme());
    }
}
