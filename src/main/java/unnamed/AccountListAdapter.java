/*
 * Backs an expandable list of accounts. Each group string holds a display name and an account ID
 * separated by '|'. Each group row shows a passcode computed from the otpUrls entry at the same
 * position, and its child rows show text from childMap with an optional Bluetooth send button.
 * Deleting a row wipes that account's preference entries and rebuilds the adapter from application
 * settings. It then either unregisters the account with the CPNS server on a background thread or
 * only clears its identity preferences locally. Editing copies the account's stored values into
 * static OTPApplication fields before the edit fragment is shown.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import valreren.com.otpapp.DataModel.States;
import valreren.com.otpapp.EditAccountFragment;
import valreren.com.otpapp.FCM.ValrerenFcmListenerService;
import valreren.com.otpapp.MainActivity;
import valreren.com.otpapp.OTPApplication;
import valreren.com.otpapp.R;
import valreren.com.totplib.TotpGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountListAdapter extends BaseExpandableListAdapter
{



    public static final String TAG = "AccountListAdapter";
    /**
     * Group strings in the form "name | id"; every method that splits them reads index 1 as the
     * account ID, so a group without '|' throws ArrayIndexOutOfBoundsException.
     */
    public List groups;
    /**
     * Maps each group object to the list of its child strings; getChild and getChildrenCount look
     * up the list by the group itself, not by position.
     */
    public HashMap childMap;
    /**
     * Parallel to groups: the entry at a group's position is the otpauth-style string that
     * getPasscode turns into that row's code.
     */
    public ArrayList otpUrls;
    public Activity activity;
    public OTPApplication app = OTPApplication.getInstance();
    /**
     * Every view returned by getChildView is appended here, whether it was newly inflated or
     * recycled.
     */
    public ArrayList convertViews = new ArrayList();

    /**
     * Stores the caller's list and map references as they are; later changes to them show through
     * this adapter.
     */
    public AccountListAdapter(Activity activity, List groups, HashMap childMap, ArrayList otpUrls)
    {
        this.activity = activity;
        this.groups = groups;
        this.childMap = childMap;
        this.otpUrls = otpUrls;
    }

    /**
     * Static accessor so the anonymous click listeners in getGroupView can reach the hosting
     * activity.
     */
    public static Activity getActivity(AccountListAdapter adapter)
    {
        return adapter.activity;
    }

    public static String getTag()
    {
        return TAG;
    }

    /**
     * Local-only removal of an account's identity data. Tenant ID and user UUID are read before
     * anything is deleted, so the log lines show the values being dropped. TOKEN_UPDATED is keyed
     * by the token value itself, so the token, not the account ID, is removed there.
     */
    public void removeAccount(String ID, String token){
        SharedPreferences MyPrefsTenant = OTPApplication.getInstance().getPreferences("TOTPTENANTID_PREF_UPDATED");
        SharedPreferences MyPrefs = OTPApplication.getInstance().getPreferences("USERUUID_PREF_UPDATED");
        String tenantid = MyPrefsTenant.getString(ID, "default");
        String UserUUID = MyPrefs.getString(ID, "default");
        String UserID = ID;

        Log.i(TAG, "tenantid=" + tenantid);
        Log.i(TAG, "userUUID=" + UserUUID);
        Log.i(TAG, "UserID=" + UserID);

        android.content.SharedPreferences.Editor MyEdit1 = OTPApplication.getInstance().getPreferences("USER_ID_TOKEN_UPDATED").edit();
        MyEdit1.remove(ID);
        MyEdit1.commit();

        android.content.SharedPreferences.Editor MyEditSP2 = OTPApplication.getInstance().getPreferences("TOKEN_UPDATED").edit();
        MyEditSP2.remove(token);
        MyEditSP2.commit();

        android.content.SharedPreferences.Editor MyEdit2 = OTPApplication.getInstance().getPreferences("TOTPTENANTID_PREF_UPDATED").edit();
        MyEdit2.remove(ID);
        MyEdit2.commit();

        android.content.SharedPreferences.Editor MyEdit3 = OTPApplication.getInstance().getPreferences("USERUUID_PREF_UPDATED").edit();
        MyEdit3.remove(ID);
        MyEdit3.commit();
    }

    /**
     * Builds a fresh generator on every call, using a time source tied to the application context.
     * The "&digits=6" parameter is stripped from the stored string before it is handed to the
     * generator. Any exception yields the empty string, which getGroupView shows as a blank field.
     */
    public String getPasscode(int position)
    {
        String passcode = "";
        ContextTimeSource cts = new ContextTimeSource(OTPApplication.getInstance());
        TotpGenerator totp = new TotpGenerator(30, cts);
        try
        {
            passcode = totp.generateOtp(((String)this.otpUrls.get(position)).replace("&digits=6", ""));
        } catch (Exception e)
        {
        }
        return passcode;
    }

    /**
     * Splits a code into two groups of three with two spaces between them, e.g. "482913" becomes
     * "482  913". The input needs at least six characters, or substring throws; characters after
     * the sixth are dropped.
     */
    public String formatPasscode(String passcode)
    {
        return passcode.substring(0, 3) + "  " + passcode.substring(3, 6);
    }

    /**
     * Runs on its own thread because it does network I/O, which Android forbids on the main
     * thread. On a 200 or 202 reply it clears the same four preference entries as removeAccount.
     * On any other outcome it records accountId to token in TO_DELETE_UPDATED instead, leaving the
     * identity entries in place.
     */
    public void unregisterAccount(final String tempuserid, final String tempToken){
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                SharedPreferences getAPiKey = OTPApplication.getInstance().getPreferences("APIKEY_PREF_UPDATED");
                // An empty stored key means none was saved for this account; the request then
                // falls back to OTPApplication.defaultApiKey.
                String tempAPIKey = getAPiKey.getString(tempuserid, "");

                SharedPreferences MyPrefsTenant = OTPApplication.getInstance().getPreferences("TOTPTENANTID_PREF_UPDATED");
                SharedPreferences MyPrefs = OTPApplication.getInstance().getPreferences("USERUUID_PREF_UPDATED");

                String tenantid = MyPrefsTenant.getString(tempuserid, "default");
                Log.i(TAG, "tenantid=" + tenantid);
                String UserUUID = MyPrefs.getString(tempuserid, "default");
                Log.i(TAG, "userUUID=" + UserUUID);
                String UserID = tempuserid;
                Log.i(TAG, "UserID=" + UserID);

                Log.i(TAG, "Un-Registration CPNS Thread, CPNS thread is starting.");

                URL url;
                HttpURLConnection urlConnection = null;
                OutputStream out = null;
                InputStream in = null;
                String serverUrl = ServerConfig.submitUrl;
                String cpnsRequest = "";
                try {
                    // Request envelope: fixed version and request id, a route from this app to
                    // CPNS, the UnRegister method, and the API key as a single key/val entry under
                    // "parms".
                    JSONObject cpnsRequestObject = new JSONObject();
                    cpnsRequestObject.put("apiVersion", "1.0");
                    cpnsRequestObject.put("requestId", "123");
                    JSONObject route = new JSONObject();
                    route.put("src", OTPApplication.routeSource);
                    route.put("dest", "CPNS");
                    cpnsRequestObject.put("route", route);
                    cpnsRequestObject.put("method", "UnRegister");
                    JSONArray params = new JSONArray();
                    JSONObject APIKeyObject = new JSONObject();
                    APIKeyObject.put("key", "APIKey");
                    if(!tempAPIKey.equals("")) {
                        APIKeyObject.put("val", tempAPIKey);
                    }else
                    {
                        APIKeyObject.put("val", OTPApplication.defaultApiKey);
                    }
                    params.put(APIKeyObject);
                    cpnsRequestObject.put("parms", params);
                    JSONArray dataBody = new JSONArray();
                    JSONObject dataBodyContent1 = new JSONObject();
                    dataBodyContent1.put("type", "account");
                    SharedPreferences hdwareID = OTPApplication.getInstance().getPreferences("HARDWARE_ID_UPDATED");

                    // Per-account hardware ID, falling back to the application-wide one when the
                    // account has none stored.
                    String HWID = hdwareID.getString(tempuserid, OTPApplication.hardwareId);

                    // The account details are built by string concatenation into a JSON text that
                    // becomes the string value of "content", not a nested JSON object. Any quote
                    // in a value lands in that text unescaped.
                    dataBodyContent1.put("content","{\"OS\": \"Android\",\"HwId\": \""+HWID+
                            "\",\"TenantId\": \""+tenantid+"\",\"UserId\": \""+UserID+"\",\"UserUUID\":\""+UserUUID+
                            "\",\"DeviceToken\": \""+tempToken+"\"}");

                    dataBody.put(dataBodyContent1);
                    JSONObject dataBodyContent2 = new JSONObject();
                    dataBodyContent2.put("type", "transaction");
                    dataBodyContent2.put("content", "{\"id\": \"transaction guid\", \"HwId\": \""+HWID+
                            "\", \"TenantId\": \""+tenantid+"\"}");
                    dataBody.put(dataBodyContent2);
                    cpnsRequestObject.put("data", dataBody);
                    cpnsRequest = cpnsRequestObject.toString();
                    // 400 serves as the failure default: if no reply code is ever read, the
                    // success check fails and the account is queued for deletion.
                    int responseCode = 400;
                    String responseData = "";
                    // The scheme is chosen by whether the URL contains "https:"; anything else
                    // goes through a plain HttpURLConnection.
                    if (!serverUrl.contains("https:")) {
                        // I/O errors on the plain connection are marked for later deletion in the catch below
                        url = new URL(serverUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        out = urlConnection.getOutputStream();
                        if (out != null) {
                            out.write(cpnsRequest.getBytes());
                        }
                        in = urlConnection.getInputStream();
                        if (in != null) {
                            responseData = StreamUtils.readString(in);
                        }
                        // HttpURLConnection throws IOException from getInputStream for error
                        // statuses, so on this path a 4xx or 5xx reply goes to the outer catch.
                        responseCode = urlConnection.getResponseCode();
                    } else {
                        // Exceptions on the HTTPS path are swallowed here, and a null connection
                        // is skipped. Both leave responseCode at 400, so they reach the
                        // mark-for-deletion branch rather than the outer catch.
                        try {
                            HttpsURLConnection httpsURLCon = ValrerenFcmListenerService.openHttpsConnection(serverUrl);
                            if (httpsURLCon != null) {
                                httpsURLCon.setRequestProperty("Content-Type", "application/json");
                                httpsURLCon.setRequestMethod("POST");
                                httpsURLCon.setDoOutput(true);
                                httpsURLCon.setDoInput(true);
                                out = httpsURLCon.getOutputStream();
                                if (out != null) {
                                    out.write(cpnsRequest.getBytes());
                                }
                                in = httpsURLCon.getInputStream();
                                if (in != null) {
                                    responseData = StreamUtils.readString(in);
                                }
                                responseCode = httpsURLCon.getResponseCode();
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Only these two codes count as success; any other code, including a readable
                    // 4xx on the HTTPS path, queues the account in TO_DELETE_UPDATED.
                    if (responseCode == HttpURLConnection.HTTP_ACCEPTED || responseCode == HttpURLConnection.HTTP_OK) {
                        android.content.SharedPreferences.Editor MyEdit = OTPApplication.getInstance().getPreferences("USER_ID_TOKEN_UPDATED").edit();
                        MyEdit.remove(tempuserid);
                        MyEdit.commit();

                        android.content.SharedPreferences.Editor MyEditSP = OTPApplication.getInstance().getPreferences("TOKEN_UPDATED").edit();
                        MyEditSP.remove(tempToken);
                        MyEditSP.commit();

                        MyEdit=OTPApplication.getInstance().getPreferences("TOTPTENANTID_PREF_UPDATED").edit();
                        MyEdit.remove(tempuserid);
                        MyEdit.commit();

                        MyEdit=OTPApplication.getInstance().getPreferences("USERUUID_PREF_UPDATED").edit();
                        MyEdit.remove(tempuserid);
                        MyEdit.commit();
                    } else {
                        // un-registration failed, mark the account for later deletion
                        android.content.SharedPreferences.Editor MyEdit6 = OTPApplication.getInstance().getPreferences("TO_DELETE_UPDATED").edit();
                        MyEdit6.putString(tempuserid, tempToken);
                        MyEdit6.commit();
                    }
                } catch (IOException|JSONException e) {
                    // CPNS could not be reached: un-registration failed too
                    android.content.SharedPreferences.Editor MyEdit6 = OTPApplication.getInstance().getPreferences("TO_DELETE_UPDATED").edit();
                    MyEdit6.putString(tempuserid, tempToken);
                    MyEdit6.commit();
                } finally {
                    // Streams are closed in finally on every outcome; close failures are ignored
                    // so one failed close cannot stop the other.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {

                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
                Log.i(TAG, "Thread has finished");
            }
        };
        thread.start();
    }

    /**
     * Does nothing unless the adapter's activity is a MainActivity. The state push happens after
     * commit() only schedules the fragment replacement, so it runs before the new fragment is
     * actually attached.
     */
    public void openEditFragment()
    {
        Activity currentActivity = this.activity;
        if (currentActivity instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity)currentActivity;
            EditAccountFragment fragmentToAdd = new EditAccountFragment();
            FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_activity_content_fragment, fragmentToAdd, "EditAccountFragment");
            transaction.commit();
            OTPApplication.stateStack.push(States.State.ACCOUNTS_PAGE);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Looks up the child list by the group object at this position, then indexes into it; a
        // group with no childMap entry throws NullPointerException.
        return ((List)this.childMap.get(this.groups.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // IDs are plain positions, so they change when rows move; hasStableIds returns false to
        // match.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Reuses the recycled row when the list offers one and only inflates account_list_item
        // otherwise.
        String childText = (String)getChild(groupPosition, childPosition);
        View view;
        if (convertView == null)
        {
            view = ((LayoutInflater)this.activity.getSystemService("layout_inflater")).inflate(R.layout.account_list_item, null);
        } else
        {
            view = convertView;
        }
        ((Button)view.findViewById(R.id.account_list_child_item)).setText(childText);

        Button ChildButton = view.findViewById(R.id.account_list_child_item2);

        String groupText = ((String)getGroup(groupPosition)).trim();
        String[] split = groupText.split("\\|");
        // The account ID keys every preference lookup below, so the same trim/split rule as
        // getGroupView must be kept.
        final String tempID = split[1].trim();

        SharedPreferences Preferences = OTPApplication.getInstance().getPreferences("SERVICE_UUID_UPDATED");
        String servUUID = Preferences.getString(tempID, "");

        // The Bluetooth button appears only when Bluetooth is supported, enabled, and a service
        // UUID is stored for this account. Any missing condition hides it with GONE, so it takes
        // no space.
        if((!OTPApplication.bluetoothSupported) || (!OTPApplication.bluetoothEnabled)){
            ChildButton.setVisibility(View.GONE);
        } else if (servUUID.equals("")) {
            ChildButton.setVisibility(View.GONE);
        } else {
            ChildButton.setVisibility(View.VISIBLE);
        }

        // bluetoothSendState holds "f" when idle. "f" with a service UUID shows the send label;
        // any other value, or "f" without a UUID, shows the padded Stop label. An account seen for
        // the first time is seeded with "f".
        if(OTPApplication.bluetoothSendState.get(tempID) != null) {
            if (OTPApplication.bluetoothSendState.get(tempID).equals("f") && (!servUUID.equals("")))
                ChildButton.setText("Send Via Blue Tooth");
            else
                ChildButton.setText("        Stop       ");
        }
        else
        {
            ChildButton.setText("Send Via Blue Tooth");
            OTPApplication.bluetoothSendState.put(tempID,"f");
        }

        this.convertViews.add(view);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return ((List)this.childMap.get(this.groups.get(groupPosition))).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // Recomputed on every bind, so the shown code is current whenever the list redraws the
        // row.
        String passcode = getPasscode(groupPosition);
        View view;
        if (convertView == null)
        {
            view = ((LayoutInflater)this.activity.getSystemService("layout_inflater")).inflate(R.layout.account_list_group, null);
        } else
        {
            view = convertView;
        }
        ProgressBar progressBar = view.findViewById(R.id.account_list_bluetooth_indicator);

        String groupText = ((String)getGroup(groupPosition)).trim();
        String[] split = groupText.split("\\|");
        String displayName = split[0].trim();
        final String tempID = split[1].trim();
        // Tags the row view with the account ID parsed from the group string.
        view.setTag(tempID);
        ImageView imageview = view.findViewById(R.id.account_list_group_arrow_image);
        // The arrow reflects expansion state and must be set on every bind, because a recycled
        // view keeps the previous row's image.
        if (isExpanded)
        {
            imageview.setImageResource(android.R.drawable.arrow_up_float);
        } else
        {
            imageview.setImageResource(android.R.drawable.arrow_down_float);
        }
        TextView accountName = view.findViewById(R.id.account_list_header_account_name);
        TextView passCode = view.findViewById(R.id.account_list_header_passcode);
        TextView title=view.findViewById(R.id.account_list_header_title);

        SharedPreferences MyPreferencesTitle = OTPApplication.getInstance().getPreferences("TITLE_PREF_UPDATED");
        String strTitle=MyPreferencesTitle.getString(tempID, "");

        title.setText(strTitle);


        passCode.setTypeface(null, Typeface.BOLD);
        accountName.setText(displayName);
        // An empty passcode, the failure result of getPasscode, shows a blank field instead of
        // going through formatPasscode, which would throw on it.
        if (passcode != "") {
            passCode.setText(formatPasscode(passcode));
        } else {
            passCode.setText("");
        }

        // push indicator

        ImageView PushIndicatorIcon = view.findViewById(R.id.account_push_enable_icon);

        // The blue icon needs both the per-account flag and the app-wide push setting; either one
        // off shows the crossed icon.
        if (OTPApplication.getInstance().isPushEnabledForAccount(tempID)&&(app.isPushEnabled()))
            PushIndicatorIcon.setImageResource(R.mipmap.push_blue);
        else
            PushIndicatorIcon.setImageResource(R.mipmap.red_push_crossed);

        Button DeleteButton = view.findViewById(R.id.account_list_group_bottom_layer_delete_button);
        // groupPosition is captured at bind time and re-read against this adapter's groups when
        // clicked, so the ID comes from this adapter's data.
        DeleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {

                String groupText = ((String)getGroup(groupPosition)).trim();
                String[] split = groupText.split("\\|");
                String accountName = split[0].trim();
                String accountId = split[1].trim();
                SharedPreferences.Editor MyEdit = OTPApplication.getInstance().getPreferences("ACC_PREF_UPDATED").edit();
                MyEdit.remove(accountId);
                MyEdit.commit();
                SharedPreferences MyPreferences = OTPApplication.getInstance().getPreferences("ISSUER_PREF_UPDATED");
                // The issuer is read before its entry is removed, because it decides below whether
                // the server must be told.
                String tempIssuer = MyPreferences.getString(accountId, "");
                MyEdit = MyPreferences.edit();
                MyEdit.remove(accountId);
                MyEdit.commit();

                MyEdit = OTPApplication.getInstance().getPreferences("TITLE_PREF_UPDATED").edit();
                MyEdit.remove(accountId);
                MyEdit.commit();

                MyEdit = OTPApplication.getInstance().getPreferences("SERVICE_UUID_UPDATED").edit();
                MyEdit.remove(accountId);
                MyEdit.commit();

                MyEdit = OTPApplication.getInstance().getPreferences("CHARACTER_UUID_UPDATED").edit();
                MyEdit.remove(accountId);
                MyEdit.commit();

                MyEdit = OTPApplication.getInstance().getPreferences("CRYPTO_UPDATED").edit();
                MyEdit.remove(accountId);
                MyEdit.commit();

                MyEdit = OTPApplication.getInstance().getPreferences("ENROLLMENT_STATUS").edit();
                MyEdit.remove(accountId);
                MyEdit.commit();

                // After the account's preferences are cleared, the application reloads accounts
                // and a new adapter is built from its settings. That adapter replaces this one on
                // the list view, so the deleted row disappears.
                OTPApplication.getInstance().reloadAccounts();

                ExpandableListView accountListView = AccountListAdapter.getActivity(AccountListAdapter.this).findViewById(R.id.user_account_fragment_user_account_list);
                ArrayList accountNames = OTPApplication.getInstance().getSettings().getAccountNames();
                HashMap<String, List<String>> listChilds = OTPApplication.getInstance().getSettings().getListChilds();
                ArrayList secretKeys = OTPApplication.getInstance().getSettings().getSecretKeys();
                accountListView.setAdapter(new AccountListAdapter(AccountListAdapter.getActivity(AccountListAdapter.this), accountNames, listChilds, secretKeys));

                // remove user ID and token
                String tempToken = "default";
                // Token and user UUID are still readable here: none of the seven removals above
                // touch USER_ID_TOKEN_UPDATED or USERUUID_PREF_UPDATED. Without a stored token,
                // "default" is passed on.
                SharedPreferences MyPreferences1 = OTPApplication.getInstance().getPreferences("USER_ID_TOKEN_UPDATED");
                tempToken = MyPreferences1.getString(accountId, tempToken);

                String userUuid = OTPApplication.getInstance().getPreferences("USERUUID_PREF_UPDATED").getString(accountId,"");

                // Server un-registration happens only for accounts with a stored user UUID whose
                // issuer matches the "Valreren" issuer name. Every other account gets the local
                // removeAccount cleanup, which makes no network call.
                if(  (!userUuid.equals(""))  && (tempIssuer.equals(OTPApplication.getInstance().getIssuerName("Valreren")))) {
                    unregisterAccount(accountId, tempToken);
                }
                else{
                    removeAccount(accountId,tempToken);
                }

            }
        });
        Button EditButton = view.findViewById(R.id.account_list_group_bottom_layer_edit_button);
        EditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                String groupText = ((String)getGroup(groupPosition)).trim();
                String[] split = groupText.split("\\|");
                String accountName = split[0].trim();
                String accountId = split[1].trim();

                // These static fields hand the account's data to EditAccountFragment, so they must
                // be set before openEditFragment runs.
                OTPApplication.selectedAccountName = accountId;
                OTPApplication.editAccountName = accountName;
                SharedPreferences Preferences = OTPApplication.getInstance().getPreferences("ACC_PREF_UPDATED");
                OTPApplication.selectedSecret = Preferences.getString(accountId, "");

                SharedPreferences MyPreferencesTitle = OTPApplication.getInstance().getPreferences("TITLE_PREF_UPDATED");
                OTPApplication.selectedTitle = MyPreferencesTitle.getString(accountId, "");
                OTPApplication.selectedIssuer = OTPApplication.getInstance().getPreferences("ISSUER_PREF_UPDATED").getString(accountId, "");

                SharedPreferences MyPreferencesUUUID = OTPApplication.getInstance().getPreferences("USERUUID_PREF_UPDATED");
                OTPApplication.selectedUserUuid = MyPreferencesUUUID.getString(accountId, "");

                SharedPreferences MyPreferencesTenant = OTPApplication.getInstance().getPreferences("TOTPTENANTID_PREF_UPDATED");
                OTPApplication.selectedTenantId = MyPreferencesTenant.getString(accountId, "");

                SharedPreferences MyPreferencesTenant1 = OTPApplication.getInstance().getPreferences("APIKEY_PREF_UPDATED");
                OTPApplication.selectedApiKey = MyPreferencesTenant1.getString(accountId, "");

                Preferences = OTPApplication.getInstance().getPreferences("SERVICE_UUID_UPDATED");
                String servUUID = Preferences.getString(accountId, "");
                // The Bluetooth fields are only assigned when a service UUID exists. Otherwise
                // selectedServiceUuid, selectedCharacteristicUuid and selectedCrypto keep whatever
                // values an earlier edit left in them.
                if (!servUUID.equals("")) {

                    OTPApplication.selectedServiceUuid = servUUID;

                    Preferences = OTPApplication.getInstance().getPreferences("CHARACTER_UUID_UPDATED");
                    OTPApplication.selectedCharacteristicUuid = Preferences.getString(accountId, "");

                    Preferences = OTPApplication.getInstance().getPreferences("CRYPTO_UPDATED");
                    OTPApplication.selectedCrypto = Preferences.getString(accountId, "");

                    Log.i(TAG, "Service UUID=" + servUUID);
                }


                AccountListAdapter.this.openEditFragment();
            }
        });
        return view;
    }

    @Override
    public boolean hasStableIds()
    {
        // False because getGroupId and getChildId return positions, which do not follow an item
        // when the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Every child row can be selected, so clicks on the child items are delivered.
        return true;
    }
}
