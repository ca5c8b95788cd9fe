/*
 * Adapts a list of CPNSNotification objects to list rows. getView inflates notification_list_item
 * only when no recycled view is given, fills its two text views and picks a status image from the
 * status code.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import valreren.com.otpapp.DataModel.CPNSNotification;
import valreren.com.otpapp.R;

import java.util.ArrayList;

/**
 * Rows of the sign-in request history: user, date and an image of the status (approved, denied,
 * expired; none while open).
 */
public class NotificationAdapter extends BaseAdapter
{
    public final Activity activity;
    /**
     * Raw list whose elements getView casts to CPNSNotification; the constructor keeps the
     * caller's list itself, not a copy, so getCount follows its current size.
     */
    public final ArrayList notifications;

    public NotificationAdapter(Activity activity, ArrayList notifications)
    {
        this.activity = activity;
        this.notifications = notifications;
    }

    @Override
    public int getCount()
    {
        return notifications.size();
    }

    @Override
    public Object getItem(int position)
    {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an item's id shifts when entries before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A reused row still holds another request's content, so every field below is set again,
        // including the image.
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.notification_list_item, parent, false);
        CPNSNotification notification = (CPNSNotification) notifications.get(position);
        ((TextView) view.findViewById(R.id.notification_list_item_user)).setText(notification.getUserID());
        ((TextView) view.findViewById(R.id.notification_list_item_date)).setText(notification.getDate());
        ImageView statusImage = view.findViewById(R.id.notification_list_item_status);
        if (notification.getStatus() == 1)
        {
            statusImage.setImageResource(R.mipmap.image_notification_status_approve);
        } else if (notification.getStatus() == -1)
        {
            statusImage.setImageResource(R.mipmap.image_notification_status_deny);
        } else if (notification.getStatus() == 2)
        {
            statusImage.setImageResource(R.mipmap.image_notification_status_expire);
        } else
        {
            // Any other status code clears the image, which a recycled row may still carry from an
            // earlier request.
            statusImage.setImageDrawable(null);
        }
        return view;
    }
}
