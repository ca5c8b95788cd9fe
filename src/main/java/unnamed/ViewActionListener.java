/*
 * Declares a callback that receives a view and a ViewAction and returns a boolean, plus seven
 * empty abstract ViewAction subclasses that add no members.
 */
package unnamed;

import android.view.View;

public interface ViewActionListener
{
    boolean perform(View view, ViewAction viewAction);

    public abstract class ViewActionB extends ViewAction
    {
    }

    public abstract class ViewActionC extends ViewAction
    {
    }

    public abstract class ViewActionD extends ViewAction
    {
    }

    public abstract class ViewActionE extends ViewAction
    {
    }

    public abstract class ViewActionF extends ViewAction
    {
    }

    public abstract class ViewActionG extends ViewAction
    {
    }

    public abstract class ViewActionH extends ViewAction
    {
    }

    /**
     * Has no members; the nested subclasses differ only by type.
     */
    public abstract class ViewAction
    {
    }
}
