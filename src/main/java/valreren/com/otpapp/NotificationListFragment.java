/*
 * Lists notification history with a NotificationAdapter over
 * CPNSNotification.getNotificationList(). The adapter is rebuilt in onActivityCreated, on every
 * hidden-state change, and after the clear button wipes the "NOTIFICATION_HISTORY_UPDATED"
 * preferences. Tapping a row copies that notification's fields into OTPApplication's selected*
 * statics and then swaps the content container to a NotificationDetailFragment, which reads them.
 * The static hostActivity holds the attached activity from onCreate until onDetach. The static
 * accessors read and write a given instance's list and list view.
 */
package valreren.com.otpapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import valreren.com.otpapp.DataModel.CPNSNotification;
import valreren.com.otpapp.DataModel.States;

import java.util.ArrayList;

import unnamed.NotificationAdapter;

public class NotificationListFragment
    extends Fragment {
    /**
     * Shared by all instances; null until onCreate runs and again after onDetach.
     */
    public static Activity hostActivity = null;
    public String mParam1;
    public String mParam2;
    public NotificationListFragment.NotificationListListener listener;
    /**
     * Raw list from getNotificationList. Each adapter rebuild replaces it with a new list rather
     * than updating it in place.
     */
    public ArrayList notifications = null;
    public ListView listView = null;
    public Button clearButton;

    public NotificationListFragment() {
    }




    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    /**
     * The list view and clear button are found through the activity, so the layout must already be
     * attached there.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.notifications = CPNSNotification.getNotificationList();
        this.listView = this.getActivity().findViewById(R.id.notification_fragment_list);
        this.listView.setAdapter(new NotificationAdapter(this.getActivity(), this.notifications));
        Log.i("length", "" + this.notifications.size());

        this.clearButton = this.getActivity().findViewById(R.id.notification_fragment_top_bar_clear);
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clears every key in this preference file and commits before the list is fetched
                // again, so the fetch happens only after the emptied preferences are written.
                SharedPreferences sharedpreferences = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.clear();
                editor.commit();
                setNotifications(NotificationListFragment.this, CPNSNotification.getNotificationList());
                // If the fragment is detached when the click runs, the view is not looked up again
                // and the adapter is not rebuilt.
                if (NotificationListFragment.this.getActivity() != null) {
                    setListView(NotificationListFragment.this, (ListView)NotificationListFragment.this.getActivity().findViewById(R.id.notification_fragment_list));
                    getListView(NotificationListFragment.this).setAdapter(new NotificationAdapter(NotificationListFragment.this.getActivity(), getNotifications(NotificationListFragment.this)));
                }

            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item comes from a fresh getNotificationList call at the row position,
                // not from the adapter's list. Every selected* field is written before
                // showNotificationDetail, because the detail page reads them when it builds its
                // view.
                CPNSNotification notification = (CPNSNotification)CPNSNotification.getNotificationList().get(position);
                OTPApplication.selectedUserId = notification.getUserID();
                OTPApplication.selectedLocation = notification.getLocation();
                OTPApplication.selectedStatus = notification.getStatus();
                OTPApplication.selectedDate = notification.getDate();
                OTPApplication.selectedExpiration = notification.getExpiration();
                OTPApplication.selectedPosition = position;
                OTPApplication.selectedTransactionId = notification.getTransactionID();
                showNotificationDetail();
            }
        });
    }

    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement NotificationListListener throws.
        if (context instanceof NotificationListFragment.NotificationListListener) {
            this.listener = (NotificationListFragment.NotificationListListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.mParam1 = this.getArguments().getString("param1");
            this.mParam2 = this.getArguments().getString("param2");
        }

        // Called in onCreate, so hostActivity is the activity this fragment was just attached to;
        // onDetach clears it.
        hostActivity = this.getActivity();
    }

    public void onDetach() {
        super.onDetach();
        this.listener = null;
        hostActivity = null;
    }

    /**
     * Runs for both hiding and showing, so the list is refreshed each time. listView must already
     * have been set by onActivityCreated.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.notifications = CPNSNotification.getNotificationList();
        this.listView.setAdapter(new NotificationAdapter(this.getActivity(), this.notifications));
        Log.i("length", "" + this.notifications.size());
    }

    /**
     * Adds the detail page under the tag "notificationDetailFragment". It sets the detail state
     * and pushes the list page as the page being left. A RuntimeException is swallowed, and then
     * neither the state nor stateStack changes.
     */
    public void showNotificationDetail() {
        NotificationDetailFragment notificationDetailFragment;
        FragmentTransaction fragmentTransaction;
        try {
            notificationDetailFragment = new NotificationDetailFragment();
            fragmentTransaction = this.getParentFragmentManager().beginTransaction();
            // The current content fragment is removed, and the detail page is put in its place,
            // within one transaction.
            Fragment childFragment = this.getParentFragmentManager().findFragmentById(R.id.main_activity_content_fragment);
            fragmentTransaction.remove(childFragment);
            fragmentTransaction.replace(R.id.main_activity_content_fragment, notificationDetailFragment, "notificationDetailFragment");
            fragmentTransaction.commit();
            // commit only schedules the transaction, so the state and the stack change here before
            // the detail page is actually shown.
            OTPApplication.getInstance().setState(States.State.NOTIFICATION_DETAIL_PAGE);
            OTPApplication.stateStack.push(States.State.NOTIFICATION_PAGE);
        } catch (RuntimeException e) {
        }

    }

    /**
     * Static accessor used by the clear-button listener to read this instance's list after it has
     * been replaced.
     */
    public static ArrayList getNotifications(NotificationListFragment notificationListFragment) {
        return notificationListFragment.notifications;
    }

    /**
     * Replaces the instance's list and returns the same value it stored.
     */
    public static ArrayList setNotifications(NotificationListFragment notificationListFragment, ArrayList notificationsNew) {
        notificationListFragment.notifications = notificationsNew;
        return notificationsNew;
    }

    public static ListView getListView(NotificationListFragment notificationListFragment) {
        return notificationListFragment.listView;
    }

    /**
     * Replaces the instance's list view and returns the same value it stored.
     */
    public static ListView setListView(NotificationListFragment notificationListFragment, ListView listViewNew) {
        notificationListFragment.listView = listViewNew;
        return listViewNew;
    }

    public interface NotificationListListener {
    }
}
