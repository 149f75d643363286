/*
 * Lists the businesses cached in InfoCache, reloading them on every resume. Tapping a row logs in
 * with the row's link through LoginHelper. On success, SIP initialization takes this activity as
 * its connection listener, and a connected result with a destination places a call before the
 * screen closes. A confirmed long press deletes the business from InfoCache. Back, and the back
 * text, start a new CaptureActivity and finish. The adapter's business-selected callback opens
 * EditInfoActivity for that item.
 */
package cynenor.com.cynenor.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cynenor.com.cynenor.Fragment.ConfirmDialogFragment;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.adapter.BusinessInfoAdapter;
import cynenor.com.cynenor.callback.ConnectionListener;
import cynenor.com.cynenor.callback.LoginListener;
import cynenor.com.cynenor.bean.BusinessInfo;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.LoginHelper;
import cynenor.com.cynenor.helper.SipHelper;

import java.util.Map;

public class ConsumerContactActivity extends AppCompatActivity implements View.OnClickListener, BusinessInfoAdapter.BusinessSelectListener ,ConnectionListener, LoginListener{

    private Toolbar toolbar;
    private TextView titleView;
    private TextView backTextView;
    private ListView contactList;
    /**
     * Filled from InfoCache.getBusinessList on every resume, so changes made on other screens show
     * when this one returns.
     */
    private BusinessInfoAdapter adapter;
    private LoginHelper loginHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumer_contact_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView)findViewById(R.id.title);
        backTextView = (TextView)findViewById(R.id.backText);
        contactList = (ListView)findViewById(R.id.contact_list);
        adapter = new BusinessInfoAdapter(this,this);
        backTextView.setText(getResources().getString(R.string.action_settings));
        backTextView.setOnClickListener(this);
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(itemClickListener);
        contactList.setOnItemLongClickListener(itemLongClickListener);

        toolbar.setTitle("");
        titleView.setText(getResources().getString(R.string.contact));
        setSupportActionBar(toolbar);
    }
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each tap replaces loginHelper, so only the latest request has its listener cleared.
            loginHelper = new LoginHelper(ConsumerContactActivity.this);
            // The row's link goes through the same loginByQrCode call that the scanner uses for a
            // scanned code.
            BusinessInfo businessInfo = (BusinessInfo)parent.getItemAtPosition(position);
            loginHelper.loginByQrCode(businessInfo.getLink());
            Log.d("ConsumerContactActivity", "make call--" + businessInfo.getBusinessName());
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance();
            dialogFragment.setDeleteListener(new ConfirmDialogFragment.OnDeleteListener() {
                @Override
                public void onDelete() {
                    Log.d("ConsumerContactActivity","delete consumer contact");
                    // The item is looked up by position when the delete is confirmed and removed
                    // from InfoCache; notifyDataSetChanged then redraws the list.
                    InfoCache.getInstance().deleteBusiness((BusinessInfo) adapter.getItem(position));
                    adapter.notifyDataSetChanged();
                }
            });
            dialogFragment.show(getFragmentManager(), "Delete");
            // Returning true consumes the long press, so the row's click listener does not also
            // start a login.
            return true;
        }
    };
    @Override
    protected void onResume(){
        super.onResume();
        // adapter is set in onCreate, which runs before onResume, so the list is reloaded on every
        // resume.
        if (adapter !=null){
            adapter.setItems(InfoCache.getInstance().getBusinessList());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBusinessSelected(BusinessInfo businessInfo) {
        openEditInfo(businessInfo);
    }


    private void openEditInfo(BusinessInfo businessInfo) {
        Intent intent = new Intent(this,EditInfoActivity.class);
        // "businessinfo" is the extra key under which the selected BusinessInfo is passed to
        // EditInfoActivity.
        intent.putExtra("businessinfo", businessInfo);
        startActivity(intent);

    }

    @Override
    public void onBackPressed() {
        // Back and the back text both start a new CaptureActivity before finishing, because the
        // scanner finished itself when it opened this screen.
        openScanner();
        finish();
    }

    @Override
    public void onClick(View v) {
        openScanner();
        finish();
    }

    private void openScanner() {
        Log.d("ConsumerContactActivity","press scan view");
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestStart() {
        Log.d("ConsumerContactActivity", "Loading" );
    }

    @Override
    public void onLoginSuccess(Map<String, String> params) {
        // The helper's listener is cleared before SIP initialization takes this activity as its
        // connection listener.
        loginHelper.clearListener();
        SipHelper.getInstance().initialize("", "", getApplicationContext(), params, this);
    }

    @Override
    public void onLoginFailed(String error) {
        // A failed login is only logged; the screen and list stay as they are.
        loginHelper.clearListener();
        Log.d("ConsumerContactActivity", "getRequestFail");
    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onConnected(String dest) {
        // Every final status removes this activity from SipHelper. An empty dest only closes
        // the screen.
        SipHelper.getInstance().removeStatusListener(this);
        if(!TextUtils.isEmpty(dest)) {
            SipHelper.getInstance().makeCall(dest);
        }
        finish();
    }

    @Override
    public void onDisconnected() {
        // A disconnect or failed connect only unregisters this activity; the screen stays open.
        SipHelper.getInstance().removeStatusListener(this);
    }

    @Override
    public void onConnectFailed() {
        SipHelper.getInstance().removeStatusListener(this);
    }
}
