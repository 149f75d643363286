/*
 * Shows a contact list and lets the user call a contact or open a chat with one, in two modes
 * chosen by AppPreferences.isPad(). On a pad the fragment registers itself with AppUtils, queries
 * contacts, and receives CheckInfo rows in onContactsLoaded. On a phone a ContactHelper loads
 * UserInfo rows, which arrive in showContacts. A chat request resolves the contact's dn first from
 * DnRecordManager and otherwise through CheckNumHelper, whose answer comes back in showCheckInfo
 * or showNotFound. Contact results and errors all end in stopRefreshing, which clears the swipe
 * spinner.
 */
package cynenor.com.cynenor.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cynenor.com.cynenor.Activity.ImChatActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.adapter.ContactAdapter;
import cynenor.com.cynenor.callback.CheckNumView;
import cynenor.com.cynenor.callback.ContactView;
import cynenor.com.cynenor.bean.CheckInfo;
import cynenor.com.cynenor.bean.UserInfo;
import cynenor.com.cynenor.helper.CheckNumHelper;
import cynenor.com.cynenor.helper.ContactHelper;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.SipHelper;
import cynenor.com.cynenor.storage.DnRecordManager;

import java.util.ArrayList;

import us.talnevel.sdk.Common;
import us.talnevel.sdk.CoreService;

/**
 ** @description: This fragment displays the contact list.
 ** Users can call a contact by selecting it in the contact list, or start a chat with it.
 */
public class ContactFragment
        extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, ContactAdapter.ContactClickListener,
        CheckNumView, ContactView {

    private ListView contactList;
    private SwipeRefreshLayout refreshLayout;
    private ContactHelper contactLoader;
    private TextView phoneNumberView;
    private ContactAdapter adapter;
    private ResultActivity activity;

    /**
     * Built at field initialization with this fragment as its CheckNumView, so number checks
     * report back to showCheckInfo or showNotFound.
     */
    private CheckNumHelper checkNumHelper = new CheckNumHelper(this);
    /**
     * Set in onContactClick and read in startChat. The chat screen therefore gets the name of the
     * contact clicked last, even when startChat only runs later from showCheckInfo.
     */
    private String pendingDisplayName;
    private ArrayList<UserInfo> users;
    private ArrayList<CheckInfo> checkInfos;
    /**
     * Starts at 1 so the native_contacts broadcast goes out only on the first onContactsLoaded call
     * for this instance.
     */
    private int syncCount = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (ResultActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
        // Undoes the AppUtils.setListener registration made in onCreateView on a pad.
        AppUtils.clearListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact, container, false);
        //Gets the SwipeRefreshLayout in contact fragment.
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refreshLayout);
        //Gets the TextView to display the phone number.
        phoneNumberView = (TextView) root.findViewById(R.id.phoneNumber);
        // The label is built once here; updateDn rebuilds it when the dn changes.
        phoneNumberView.setText(buildPhoneLabel());
        //Listens the swipe down event
        refreshLayout.setOnRefreshListener(this);
        //Initializes the ListView to display contact list
        contactList = (ListView) root.findViewById(R.id.contact_list);
        // The adapter gets this fragment as its ContactClickListener, so taps on controls inside a
        // row arrive in onContactClick.
        adapter = new ContactAdapter(getActivity(), this);

        //Creates the contact loader
        contactLoader = new ContactHelper(this);
        //Pad
        if (AppPreferences.isPad()) {
            // The listener is registered before the query is issued, and the activity field is
            // already set because onAttach runs before onCreateView.
            AppUtils.setListener(this);
            AppUtils.queryContacts(activity);
        //Phone
        } else {
            contactLoader.refresh();
        }
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item type depends on the mode and matches what that mode put into the
                // adapter: CheckInfo on a pad, UserInfo on a phone. A pad calls the mobile through
                // makeCallFrom, and a phone calls the dn through makeCall.
                if (AppPreferences.isPad()) {
                    CheckInfo entity = (CheckInfo) adapter.getItem(position);
                    if (entity != null) {
                        String mobile = entity.getMobile();
                        Log.d("ContactFragment", "setOnItemClickListener - mobile: " + mobile);
                        SipHelper.getInstance().makeCallFrom(mobile, activity);
                    }
                } else {
                    UserInfo user = (UserInfo) adapter.getItem(position);
                    if (user != null) {
                        String dn = user.getDn();
                        Log.d("ContactFragment", "setOnItemClickListener - dn: " + dn);
                        SipHelper.getInstance().makeCall(dn);
                    }
                }
            }
        });

        return root;
    }

    private String buildPhoneLabel() {
    	// Pad shows the user id and phone shows the SIP dn, after the my_phone label.
    	String id = AppPreferences.isPad()?AppUtils.getUserId(): CoreService.getInstance().getPhoneService().getDn();
        // Joins the label and the id with no separator. For example, a label "Me:" and an id
        // "1001" give "Me:1001".
        return String.format("%s%s", getResources().getString(R.string.my_phone), id);
    }

    @Override
    public void showContacts(ArrayList<UserInfo> userInfos) {
        // Builds a fresh list on every call and keeps only the types "contact" and "meetingroom".
        // For example, the types [contact, user, meetingroom] keep 2 entries. A null type throws.
        users  = new ArrayList<>();
        for (UserInfo user : userInfos) {
            if (user.getType().equals("contact") || user.getType().equals("meetingroom"))
                users.add(user);
        }
        stopRefreshing();
        if (adapter != null) {
            adapter.setUsers(users);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onContactsLoaded(ArrayList<CheckInfo> checkList) {
        //Reads the list of checked users from InfoCache
        InfoCache.getInstance().resolveCheckDns();
        // The rows shown come from InfoCache's check list after resolveCheckDns.
        ArrayList<CheckInfo> cacheList = InfoCache.getInstance().getCheckList();
        //Sends the native contacts broadcast once
        if (syncCount == 1){
            Intent intent =  new Intent();
            intent.setAction("native_contacts");
            activity.sendBroadcast(intent);
            syncCount++;
        }
        checkInfos = new ArrayList<>();
        // The references are copied into a new list, so later additions to or removals from the
        // cached list do not change what the adapter holds.
        checkInfos.addAll(cacheList);
        stopRefreshing();
        if (adapter != null) {
            adapter.setChecks(checkInfos);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showError(String message) {
        // Only the spinner is cleared; the message is not shown.
        stopRefreshing();
    }

    @Override
    public void onContactsFailed(String message) {
        showError(message);
    }

    @Override
    public void updateDn() {
        super.updateDn();
        // The null check covers calls that arrive before onCreateView has set up the view.
        if (phoneNumberView != null) phoneNumberView.setText(buildPhoneLabel());
    }

    @Override
    public void updateDisplay() {
        // Asks contactLoader for its cached contacts rather than calling refresh.
        if (contactLoader != null) contactLoader.loadCachedContacts();
    }

    @Override
    public void onContactClick(View view) {
        // The row position travels in the clicked view's tag, and the item is read as a CheckInfo,
        // so this path works on pad-mode data.
        int position = (Integer) view.getTag();
        CheckInfo info = (CheckInfo) adapter.getItem(position);
        pendingDisplayName = info.getName();

        String recordedDn = DnRecordManager.getInstance().getRecord(info.getMobile());
        // A dn already recorded for this mobile opens the chat at once. Without one, checkNumber
        // is issued and the chat only opens if showCheckInfo later gets a dn.
        if (recordedDn != null && !recordedDn.isEmpty()) {
            startChat(recordedDn, info.getMobile());
        } else {
            checkNumHelper.checkNumber(info.getMobile());
        }
    }

    @Override
    public void showCheckInfo(CheckInfo info) {
        String dn = info.getDn();
        String mobile = info.getMobile();
        // Needs a non-empty dn and a non-empty mobile; a null mobile throws. On success the
        // mobile-to-dn pair is stored, so the next click on this contact skips the check. The
        // records are then reloaded and the cache's dns resolved again.
        if (!"".equals(dn) && dn != null && !mobile.isEmpty()) {
            //starts chat.
            startChat(dn, mobile);
            //Records the dn of this mobile.
            DnRecordManager.getInstance().appendRecord(mobile, dn);
            DnRecordManager.getInstance().loadRecords();
            InfoCache.getInstance().resolveCheckDns();
        } else {
            showDialog(getString(R.string.unregistered_account));
        }
    }

    @Override
    public void showNotFound() {
        Log.d("ContactFragment", "CheckInfoNull");
    }

    private void startChat(String dn, String mobile) {
        Intent i = new Intent(activity, ImChatActivity.class);
        i.putExtra("displayName", pendingDisplayName);
        i.putExtra("dn", dn);
        i.putExtra("mobile", mobile);
        // NEW_TASK lets the start go through the activity context that was captured in onAttach.
        // The extras give ImChatActivity the name, dn and mobile.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onRefresh() {
        if (activity != null) {
        	// The host is always told first, with flag false. A reload then only happens when the
        	// core reports connected and the helpers exist; otherwise the spinner is cleared.
        	activity.onFragmentRefresh(this, false);
        	
        	if (AppPreferences.isPad()){
        		Common.CoreStatus coreStatus = CoreService.getInstance().getCoreStatus();
                if (coreStatus==Common.CoreStatus.CoreStatusConnected && adapter!=null && contactLoader!=null) {
                    AppUtils.queryContacts(activity);
            	}else{
                    stopRefreshing();
            	}
        	}else{
		        Common.CoreStatus coreStatus = CoreService.getInstance().getCoreStatus();
		        // On a phone a connected swipe reloads only an empty list (getCount() < 1). With
		        // 12 contacts shown, a swipe just stops the spinner.
		        if (coreStatus == Common.CoreStatus.CoreStatusConnected && adapter!=null && adapter.getCount()<1 && contactLoader!=null) {
		            contactLoader.refresh();
		    	}else{
		            stopRefreshing();
		    	}
        	}        	
        }
    }

    @Override
    public void stopRefreshing() {
        if (refreshLayout == null) return;
        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // contactLoader is only assigned in onCreateView, so this assumes the view was created.
        contactLoader.detach();
    }

    private void showDialog(String message) {
        // No dialog is shown once the fragment has been detached.
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }


}
