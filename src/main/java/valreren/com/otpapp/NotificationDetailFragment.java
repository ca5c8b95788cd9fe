/*
 * Shows one notification's details. Its text fields are filled from the OTPApplication selected*
 * statics, which the list page sets before opening it, and selectedStatus picks the status image
 * and text. The right top-bar button asks for confirmation, then removes the entry keyed by
 * selectedTransactionId and selects tab index 1. The left button selects that same tab without
 * deleting anything. The host activity must implement NotificationDetailListener.
 */
package valreren.com.otpapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import valreren.com.otpapp.DataModel.CPNSNotification;

public class NotificationDetailFragment
    extends Fragment {
    public String mParam1;
    public String mParam2;
    /**
     * Set to the host activity in onAttach and cleared in onDetach.
     */
    public NotificationDetailFragment.NotificationDetailListener listener;
    public TextView userIdText;
    public TextView locationText;
    public TextView dateText;
    public TextView expirationText;
    public TextView statusText;
    public ImageView statusImage;
    public Button topBarLeftButton;
    public Button topBarRightButton;

    public NotificationDetailFragment() {
    }



    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_detail, container, false);
    }

    /**
     * Views are found through the activity rather than this fragment's own view, so the inflated
     * layout must already be in the activity's hierarchy. The statics are read once here, and
     * later changes to them do not update the page.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.userIdText = this.getActivity().findViewById(R.id.notification_detail_fragment_user_id_text);
        this.locationText = this.getActivity().findViewById(R.id.notification_detail_fragment_location_text);
        this.dateText = this.getActivity().findViewById(R.id.notification_detail_fragment_date_text);
        this.expirationText = this.getActivity().findViewById(R.id.notification_detail_fragment_expiration_text);
        this.statusText = this.getActivity().findViewById(R.id.notification_detail_fragment_status_text);
        this.statusImage = this.getActivity().findViewById(R.id.notification_detail_fragment_status_image);
        this.topBarLeftButton = this.getActivity().findViewById(R.id.notification_detail_fragment_top_bar_left);
        this.topBarRightButton = this.getActivity().findViewById(R.id.notification_detail_fragment_top_bar_right);
        this.userIdText.setText(OTPApplication.selectedUserId);
        this.locationText.setText(OTPApplication.selectedLocation);
        this.dateText.setText(OTPApplication.selectedDate);
        this.expirationText.setText(OTPApplication.selectedExpiration);
        // Status -1, 1 and 2 pick the deny, approve and expire images and texts. 0 and any other
        // value leave the image and text as the layout defines them.
        switch(OTPApplication.selectedStatus) {
            case -1:
                this.statusImage.setImageResource(R.mipmap.image_notification_status_deny);
                this.statusText.setText(this.getString(R.string.notification_state_denied));
                break;
            case 0:
            default:
                break;
            case 1:
                this.statusImage.setImageResource(R.mipmap.image_notification_status_approve);
                this.statusText.setText(this.getString(R.string.notification_state_apporved));
                break;
            case 2:
                this.statusImage.setImageResource(R.mipmap.image_notification_status_expire);
                this.statusText.setText(this.getString(R.string.notification_state_expired));
        }

        // The delete dialog changes nothing until Delete is pressed; Cancel only dismisses it.
        this.topBarRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationDetailFragment.this.getActivity());
                builder.setTitle("Delete");
                builder.setMessage("Do you want to DELETE the item?").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removal is keyed by the transaction id, not by selectedPosition.
                        CPNSNotification.removeNotificationFromHistory(OTPApplication.selectedTransactionId);
                        // The tab layout is reached through the static MainActivity.mainActivity;
                        // index 1 is the second tab.
                        TabLayout tabLayout = MainActivity.mainActivity.findViewById(R.id.main_activity_tabLayout);
                        tabLayout.getTabAt(1).select();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Selects the same tab as a completed delete does, but keeps the entry.
        this.topBarLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TabLayout tabLayout = MainActivity.mainActivity.findViewById(R.id.main_activity_tabLayout);
                tabLayout.getTabAt(1).select();
            }
        });
    }

    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement NotificationDetailListener throws.
        if (context instanceof NotificationDetailFragment.NotificationDetailListener) {
            this.listener = (NotificationDetailFragment.NotificationDetailListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The optional "param1" and "param2" arguments are copied when present; without arguments
        // both stay null.
        if (this.getArguments() != null) {
            this.mParam1 = this.getArguments().getString("param1");
            this.mParam2 = this.getArguments().getString("param2");
        }

    }

    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public interface NotificationDetailListener {
    }
}
