/*
 * Picks one of two modes from the conference_type extra. In meeting-room or conference mode it
 * shows a multi-choice list of contacts. The OK button counts the checked rows, and submitting
 * turns them into a comma-separated list of numbers, sends a meeting-room HTTP request and then
 * places or returns to a call. In any other mode, OK is hidden and tapping a row transfers the
 * current call, but only when the type is the transfer string. Both modes fill the list from the
 * cached contact result, and Cancel always closes the screen.
 */
package cynenor.com.cynenor.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.Fragment.StyledDialogFragment;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.adapter.ContactAdapter;
import cynenor.com.cynenor.adapter.ContactPlusAdapter;
import cynenor.com.cynenor.bean.UserInfo;
import cynenor.com.cynenor.helper.SipHelper;

import java.util.ArrayList;

import us.talnevel.sdk.ClientCall;
import us.talnevel.sdk.HttpRequestListener;
import us.talnevel.sdk.HttpService;

/**
 * 多方会议或会议室Activity
 */
public class PlusContactActivity extends BaseActivity {
    private ContactAdapter transferAdapter;
    private ListView contactList;
    private ContactPlusAdapter conferenceAdapter;
    private Button cancelButton;
    private Button okButton;
    private String conferenceType;
    private ArrayList<UserInfo> contacts;
    /**
     * Created only in conference mode. Each submitSelection appends "number," for every checked
     * row.
     */
    private StringBuffer selectedDns;
    private ClientCall call;
    private String remoteAddress;
    /**
     * Built in submitSelection, sent by startConference, and set to "" when that request
     * completes.
     */
    private String meetingDns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        conferenceType = intent.getStringExtra("conference_type");
        remoteAddress = intent.getStringExtra("remoteAddress");

        // May be null when there is no active call. The transfer tap checks it, and
        // startConference chooses between dialing and opening InCallActivity on it.
        call = AppUtils.getClientCall();

        setContentView(R.layout.activity_plus_contact);
        contactList = (ListView) findViewById(R.id.plus_contact_list);
        cancelButton = (Button) findViewById(R.id.plus_cancel);
        okButton = (Button) findViewById(R.id.plus_ok);

        // With a null type no adapter is set, so the list stays empty and only Cancel does
        // anything.
        if (conferenceType != null) {
            if (conferenceType.equals(getResources().getString(R.string.plus_meetingroom))
                    || conferenceType.equals(getResources().getString(R.string.plus_conference))) {
                selectedDns = new StringBuffer();
                conferenceAdapter = new ContactPlusAdapter(this,contactList);
                contactList.setAdapter(conferenceAdapter);
                loadContacts();
                contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        conferenceAdapter.notifyDataSetChanged();
                        // With two rows checked, the button reads the plus_ok text followed by
                        // "(2)".
                        okButton.setText(getResources().getString(R.string.plus_ok)+"("
                                +Integer.toString(contactList.getCheckedItemCount())+")");
                    }
                });
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Requiring one selection also keeps selectedDnText non-empty, so the
                        // trailing-comma trim in submitSelection has a comma to remove.
                        if (contactList.getCheckedItemCount() >= 1){
                            submitSelection();
                        }

                    }
                });
            }
            else {
                /**
                 * 转移呼叫
                 */
                okButton.setVisibility(View.INVISIBLE);

                // Transfer mode uses single taps, so no choice mode is set.
                transferAdapter = new ContactAdapter(this);
                contactList.setAdapter(transferAdapter);
                loadContacts();

                contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        transferAdapter.notifyDataSetChanged();
                        UserInfo user = (UserInfo) transferAdapter.getItem(position);
                        if (user != null) {
                            // Non-conference types other than transfer show the list, but tapping
                            // a row has no effect.
                            if (call != null && conferenceType.equals(getResources().getString(R.string.plus_transfer))) {
                                SipHelper.transferCall(call, user.getDn());
                                finish();
                            }
                        }
                    }
                });
            }
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void loadContacts() {
        contacts = new ArrayList<>();
        ArrayList<UserInfo> userList = AppUtils.parseUserList(AppPreferences.getContactResult());
        // Transfer keeps contact entries other than the remote party, together with every
        // meetingroom entry.
        if (conferenceType.equals(getResources().getString(R.string.plus_transfer)) && transferAdapter != null) {
                for (UserInfo user : userList) {
                    if (!user.getDn().equals(remoteAddress) && user.getType().equals("contact")
                            || user.getType().equals("meetingroom")) {
                        contacts.add(user);
                    }
                }
                transferAdapter.setUsers(contacts);
                transferAdapter.notifyDataSetChanged();
        } else {
            if (conferenceAdapter != null) {
                for (UserInfo user : userList) {
                    // Conference mode lists only contacts and leaves out the remote party.
                    if (user.getType().equals("contact") && !user.getDn().equals(remoteAddress)) {
                        contacts.add(user);
                    }
                }
                conferenceAdapter.setUsers(contacts);
                conferenceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 添加成员
     */
    private void submitSelection() {
        SparseBooleanArray checkedPositions = contactList.getCheckedItemPositions();
        // Entries can be stored as false for rows that were unchecked, so only true values count.
        for(int i=0;i<checkedPositions.size();i++){
            if (checkedPositions.get(checkedPositions.keyAt(i))) {
                UserInfo user = (UserInfo) conferenceAdapter.getItem(checkedPositions.keyAt(i));
                selectedDns.append(user.getDn()).append(",");
            }
        }
        final String selectedDnText = selectedDns.toString();
        // "3" is prefixed to the stored ACCOUNT, so "1001" becomes "31001".
        final String dn = "3" + getSharedPreferences("SHAREDNAME", MODE_PRIVATE).getString("ACCOUNT", "");
        // Inside a conference, the list starts with the remote party's user part rather than this
        // user's number.
        if (AppUtils.isInConference()){
            String remoteUsername = AppUtils.extractUserPart(AppUtils.getClientCall().getRemoteName());
            if (remoteUsername != dn) {
                // With selectedDnText "2001,2002,", the substring drops the last comma, which
                // gives "remote,2001,2002".
                meetingDns = remoteUsername + "," + selectedDnText.substring(0, selectedDnText.length() - 1);
            }else {
                meetingDns = dn + "," + selectedDnText.substring(0, selectedDnText.length() - 1);
            }
        }else {
            meetingDns = dn + "," + selectedDnText.substring(0, selectedDnText.length() - 1);
        }
        if (conferenceType.equals(getResources().getString(R.string.plus_conference))
                || conferenceType.equals(getResources().getString(R.string.plus_meetingroom))) {
            if (!AppUtils.isInConference()) {
                // Outside a conference the meeting room is cleared first. resultCode 0 goes on to
                // startConference, and any other result shows an error that closes the screen.
                String clearUrl = AppUtils.buildParamUrl("clearmeetingroom", dn);
                AppUtils.showDialog(PlusContactActivity.this, StyledDialogFragment.DialogType.loading);
                HttpService.getInstance().makeRequest(clearUrl, new HttpRequestListener() {
                    @Override
                    public void onRequestDone(int httpStatus, int resultCode, String response) {
                        AppUtils.dismissDialog(PlusContactActivity.this);
                        if (resultCode == 0) {
                            startConference(dn);
                        }else {
                            showError(getResources().getString(R.string.fail_to_start_conference_text));
                        }
                    }
                });

            } else {
                startConference(dn);
            }
        }

    }

    private void startConference(String dn) {
        // The meeting-room request is sent without waiting for its reply, and the call step below
        // runs at once.
        String url = AppUtils.buildParamUrl("meetingroom", meetingDns);
        HttpService.getInstance().makeRequest(url, new HttpRequestListener() {
            @Override
            public void onRequestDone(int httpStatus, int resultCode, String response) {
                meetingDns = "";
            }
        });
        // With no call, dn is dialed directly. Otherwise InCallActivity opens, and it receives the
        // MultiCall extras only when not already in a conference.
        if (call == null) {
            SipHelper.getInstance().makeCall(dn);
            finish();
        }else {
            Intent intent = new Intent();
            if (!AppUtils.isInConference()) {
                intent.putExtra("Conference", "MultiCall");
                intent.putExtra("dn", dn);
            }
            intent.setClass(PlusContactActivity.this, InCallActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void showError(String reason){
        AlertDialog.Builder builder = new AlertDialog.Builder(PlusContactActivity.this);
        builder.setMessage(reason);
        // Not cancelable, so only the OK button dismisses it, and it also closes the screen.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.plus_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

}
