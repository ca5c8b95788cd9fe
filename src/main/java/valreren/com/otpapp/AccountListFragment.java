/*
 * Shows the account list with a 30-second countdown bar and counter, and rebuilds the list adapter
 * from freshly read account data each time a countdown window ends. A second timer fires every 3 s
 * and grays out rows whose uuid is marked not enrolled in the ENROLLMENT_STATUS preferences. The
 * static adapter and accountListView are shared with messageHandler, whose commands reload the
 * list or toggle a row's indicator. Both are usable only after onActivityCreated assigns them. The
 * expanded group index is kept in OTPApplication.expandedGroup so it survives each adapter swap.
 */
package valreren.com.otpapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.swipe.SwipeLayout;

import valreren.com.otpapp.FCM.NotificationQueueService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AccountListAdapter;
import unnamed.CountDownListener;
import unnamed.ListenerCountDownTimer;
import unnamed.OtpClock;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AccountListFragment.AccountListListener} interface
 * to handle interaction events.
 */
public class AccountListFragment extends Fragment implements CountDownListener {
    private static final String ARG_FIRST_PARAM = "param1";
    private static final String ARG_SECOND_PARAM = "param2";
    /**
     * Update list when notified
     */
    public static final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The command comes from the data bundle's "what" key, not from Message.what.
            // Bundle.getInt returns 0 for a missing key, so a message whose bundle lacks "what"
            // reloads the list. Commands 1 and 2 also read "groupPosition", which becomes group 0
            // when absent, and any other value is ignored.
            int command = msg.getData().getInt("what");
            switch (command) {
                case 0:
                    reloadAccountList();
                    break;
                case 1:
                    showIndicator(msg.getData().getInt("groupPosition"));
                    break;
                case 2:
                    hideIndicator(msg.getData().getInt("groupPosition"));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shared with the static handler. A new adapter replaces it each time the progress countdown
     * finishes, and reloadAccountList binds whichever instance is current.
     */
    public static AccountListAdapter adapter;
    /**
     * Static list reference used by the handler commands, the poll tick and the countdown finish.
     * It is null until onActivityCreated assigns it, so handler commands need that step to have
     * run first.
     */
    public static ExpandableListView accountListView;
    public final String placeholderPasscode = "12345";
    public CountDownTimer progressTimer;
    public String firstArgument;
    public String secondArgument;
    public Boolean unsetFlag = false;
    public ExpandableListView accountList;
    public AccountListListener listener;
    public Button addButton;
    /**
     * Seconds already elapsed in the current 30-second window, as reported by OtpClock. The
     * counter shows 30 minus this value, so 12 elapsed shows "18".
     */
    public int elapsedSeconds;
    public OTPApplication app;
    public List accountNames;
    public HashMap accountChildren;
    public ArrayList secretKeys;
    public CountDownTimer pollTimer;
    /**
     * Length of the next progress countdown, (30 - elapsedSeconds) * 1000. With 12 s elapsed it is
     * 18000 ms, so the timer ends on the window boundary.
     */
    public int remainingMillis;
    public TextView counterText;
    public ProgressBar progressBar;

    public AccountListFragment() {
        // Required empty public constructor
    }

    /**
     * Static accessors that let the anonymous countdown timer reach this instance's views and
     * reload its data.
     */
    public static ProgressBar getProgressBar(AccountListFragment instance) {
        return instance.progressBar;
    }

    public static TextView getCounterText(AccountListFragment instance) {
        return instance.counterText;
    }

    public static void refreshAccountData(AccountListFragment instance) {
        instance.loadAccountData();
    }

    /**
     * The group's row among the list's current child views; null while it is scrolled out of sight.
     */
    public static void hideIndicator(int groupPosition) {
        // Converts the group to a packed position, then to its flat position in the whole list,
        // then subtracts the first visible position to get an index among the on-screen children.
        // For example, a group at flat position 7 with position 4 at the top of the screen is
        // child 3.
        View row = accountListView.getChildAt(accountListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)) - accountListView.getFirstVisiblePosition());
        if (row != null) {
            row.findViewById(R.id.account_list_bluetooth_indicator).setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same position arithmetic as hideIndicator but makes the indicator visible. A row
     * that is off screen is left unchanged.
     */
    public static void showIndicator(int groupPosition) {
        View row = accountListView.getChildAt(accountListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)) - accountListView.getFirstVisiblePosition());
        if (row != null) {
            row.findViewById(R.id.account_list_bluetooth_indicator).setVisibility(View.VISIBLE);
        }
    }

    public static void reloadAccountList() {

        // Binding the adapter again rebuilds the rows with every group collapsed, so the
        // remembered group is expanded again. This happens only while its index is below the
        // adapter's item count, which keeps a stale index from expanding past a shorter reloaded
        // list.
        accountListView.setAdapter(adapter);
        if (OTPApplication.expandedGroup != -1) {
            if (OTPApplication.expandedGroup < accountListView.getAdapter().getCount()) {
                accountListView.expandGroup(OTPApplication.expandedGroup);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArgument = getArguments().getString(ARG_FIRST_PARAM);
            secondArgument = getArguments().getString(ARG_SECOND_PARAM);
        }

        // Resets the app-wide page state when the fragment is created: no group expanded, the
        // account page flagged active, and each pending push request field cleared to an empty
        // string.
        app = OTPApplication.getInstance();
        OTPApplication.expandedGroup = -1;
        OTPApplication.accountPageActive = true;
        OTPApplication.pushRequestId = "";
        OTPApplication.pushRequestIssuer = "";
        OTPApplication.pushRequestUser = "";
        OTPApplication.pushRequestTime = "";
        OTPApplication.pushRequestLocation = "";
        OTPApplication.pushRequestMessage = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_account, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Polls enrollment status every 3 s over a 30 s window. onCountDownFinish restarts it, so
        // polling continues until the fragment detaches.
        pollTimer = new ListenerCountDownTimer(30000L, 3000L, this);
        pollTimer.start();


        addButton = this.getActivity().findViewById(R.id.account_fragment_top_bar_add);
        // The scanner is started through the activity with request code 9001, so its result
        // reaches the activity's onActivityResult rather than this fragment. barcodeCaptureActive
        // is set once the launch has been requested.
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent scannerActivity = new Intent(AccountListFragment.this.getActivity(), BarcodeCaptureActivity.class);
                scannerActivity.putExtra("AutoFocus", true);
                scannerActivity.putExtra("UseFlash", false);
                AccountListFragment.this.getActivity().startActivityForResult(scannerActivity, 9001);
                OTPApplication.barcodeCaptureActive = true;
            }
        });

        View currentFocus = this.getActivity().getCurrentFocus();
        // Hides the keyboard through the input method manager when some view has focus. Otherwise
        // it sets the window's soft input mode to always hidden.
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        } else {
            this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        counterText = this.getActivity().findViewById(R.id.user_account_fragment_text_counter);
        // accountList and accountListView are looked up by the same id. The static accountListView
        // is the one the listeners, handler and timers use.
        accountList = this.getActivity().findViewById(R.id.user_account_fragment_user_account_list);
        // elapsedSeconds and remainingMillis must be set before startProgressTimer, which reads
        // both. For example, 12 s into the window gives an 18000 ms countdown and a counter of 18.
        elapsedSeconds = OtpClock.getElapsedSeconds();
        remainingMillis = (30 - elapsedSeconds) * 1000;
        startProgressTimer();

        // Make expandables work correctly
        accountListView = this.getActivity().findViewById(R.id.user_account_fragment_user_account_list);

        // Only one group stays expanded at a time
        accountListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int position) {
                // Collapsing the previous group triggers the collapse listener, which sets
                // expandedGroup to -1. The assignment below therefore has to follow the collapse,
                // or the new position would be overwritten.
                if (OTPApplication.expandedGroup != -1 && OTPApplication.expandedGroup != position) {
                    accountListView.collapseGroup(OTPApplication.expandedGroup);
                }
                OTPApplication.expandedGroup = position;
            }
        });

        accountListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Runs both for user collapses and for the collapse issued by the expand listener.
                // A value of -1 means no group is expanded.
                OTPApplication.expandedGroup = -1;
            }
        });

        // loadAccountData fills the three collections the adapter is built from, so it has to run
        // before the adapter is constructed.
        loadAccountData();
        adapter = new AccountListAdapter(getActivity(), accountNames, accountChildren, secretKeys);

        accountListView.setAdapter(adapter);

        // A notification that arrived before the page was ready is handed on now.
        // startNotificationService still checks the queue size and the running flag.
        if (OTPApplication.hasPendingNotification) {
            startNotificationService(OTPApplication.pendingNotificationEvent);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement AccountListListener. Otherwise attachment fails with a
        // ClassCastException whose message names the activity.
        try {
            listener = (AccountListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Cancels the current progress countdown and the poll timer. progressTimer holds the most
        // recently started countdown, because startProgressTimer reassigns it on each restart.
        progressTimer.cancel();
        pollTimer.cancel();
    }

    @Override
    public void onCountDownFinish() {
        pollTimer.start();
    }

    @Override
    public void onCountDownTick(long millisUntilFinished) {
        // Runs every 3 s and does nothing until the list view exists.
        if (AccountListFragment.accountListView != null) {
            for (String name : (List<String>) accountNames) {
                // Each account name must contain '|' followed by the uuid. For example, " acct |
                // abc " trims to "acct | abc", splits into "acct " and " abc", and yields "abc". A
                // name without '|' leaves parts with a single element, and parts[1] throws.
                String[] parts = name.trim().split("\\|");
                String uuid = parts[1].trim();
                // A uuid missing from ENROLLMENT_STATUS counts as enrolled because the default is
                // true. Rows are found by their uuid tag, so only rows currently in the view
                // hierarchy are updated.
                boolean status = OTPApplication.getInstance().getPreferences("ENROLLMENT_STATUS").getBoolean(uuid, true);
                View child = accountListView.findViewWithTag(uuid);
                if (child != null) {
                    TextView passcodeView = child.findViewById(R.id.account_list_header_passcode);
                    ImageView iconView = child.findViewById(R.id.account_push_enable_icon);
                    // A row that is not enrolled loses its passcode and push icon and turns gray.
                    // An open swipe layout is only closed on this tick. Swiping is disabled on a
                    // later tick, at the earliest 3 s later, once the layout no longer reports
                    // Open. Nothing here restores a row whose status returns to true.
                    if (!status) {
                        passcodeView.setVisibility(View.INVISIBLE);
                        iconView.setVisibility(View.INVISIBLE);
                        child.findViewById(R.id.account_list_group_surface_linear_layout).setBackgroundColor(OTPApplication.getInstance().getColorByName("gray"));
                        SwipeLayout layout = child.findViewById(R.id.swipe_layout);
                        if (layout.getOpenStatus() == SwipeLayout.Status.Open) {
                            layout.close();
                        } else {
                            layout.setSwipeEnabled(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void startNotificationService(String dEvent) {

        Log.i("Autenticate", "Start");
        // The queue service is started only when notifications are waiting and the service is not
        // already flagged as running.
        if (OTPApplication.pendingNotifications.size() > 0 && !OTPApplication.queueServiceRunning) {
            Log.i("size", "" + OTPApplication.pendingNotifications.size());
            Intent serviceIntent = new Intent(MainActivity.getContext(), NotificationQueueService.class);
            MainActivity.getContext().startService(serviceIntent);
        }

    }

    /**
     * Sets the bar to its max minus the elapsed seconds and the counter to 30 minus the elapsed
     * seconds, then counts down remainingMillis in 1 s ticks. Callers must set elapsedSeconds and
     * remainingMillis first.
     */
    public void startProgressTimer() {

        progressBar = this.getActivity().findViewById(R.id.progressbar);
        progressBar.setProgress(progressBar.getMax() - elapsedSeconds);
        counterText.setText(30 - elapsedSeconds + "");
        progressTimer =
                new CountDownTimer(remainingMillis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Each tick re-reads the clock instead of decrementing a count, so the
                        // display follows OtpClock even when ticks are late. Progress is clamped
                        // to 0 once max minus elapsed drops below 1, for example with a max of 30
                        // and 30 s elapsed.
                        elapsedSeconds = OtpClock.getElapsedSeconds();
                        if ((getProgressBar(AccountListFragment.this).getMax() - elapsedSeconds) >= 1) {
                            getProgressBar(AccountListFragment.this).setProgress(getProgressBar(AccountListFragment.this).getMax() - elapsedSeconds);
                        } else {
                            getProgressBar(AccountListFragment.this).setProgress(0);
                        }
                        getCounterText(AccountListFragment.this).setText(30 - elapsedSeconds + "");
                    }

                    @Override
                    public void onFinish() {

						/*
						refreshing the listview, resetting the variables, restart timers etc...
						 */

                        Log.i("on finish", "finish");
                        // At the window boundary the clock is read again, and a new countdown
                        // starts for the rest of the new window. Finishing 1 s late gives 29000
                        // ms, which keeps later windows aligned with OtpClock.
                        elapsedSeconds = OtpClock.getElapsedSeconds();
                        getProgressBar(AccountListFragment.this).setProgress(0);
                        remainingMillis = (30 - elapsedSeconds) * 1000;
                        startProgressTimer();
                        // The application reloads its accounts, the three collections are re-read,
                        // and a new adapter is built, because the old adapter still holds the
                        // previous collection objects. The remembered group is then re-expanded
                        // under the same bound check as reloadAccountList.
                        OTPApplication.getInstance().reloadAccounts();
                        refreshAccountData(AccountListFragment.this);
                        adapter = new AccountListAdapter(getActivity(), accountNames, accountChildren, secretKeys);

                        accountListView.setAdapter(adapter);

                        if (OTPApplication.expandedGroup != -1) {
                            if (OTPApplication.expandedGroup < accountListView.getAdapter().getCount()) {
                                accountListView.expandGroup(OTPApplication.expandedGroup);
                            }
                        }
                    }
                }.start();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface AccountListListener {

    }

    /**
     * Replaces the three fields with the collections returned by the settings. An adapter built
     * earlier keeps its old references, so a new adapter is needed to show the new data.
     */
    public final void loadAccountData() {
        accountNames = new ArrayList<>();
        accountChildren = new HashMap<>();
        secretKeys = new ArrayList<>();
        accountNames = app.getSettings().getAccountNames();
        accountChildren = app.getSettings().getListChilds();
        secretKeys = app.getSettings().getSecretKeys();
    }
}
