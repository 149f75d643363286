/*
 * Shows the stored call log in a list, places a call when a row is tapped, and deletes a row after
 * a long press and confirmation. onCreateView wires the list, a CallLogAdapter, the swipe layout
 * and a CallLogPresenter built with this fragment as its CallLogView. refreshList asks the
 * presenter to start, and showCallLogs, the view callback, replaces the adapter's entries. The
 * rows are shown mirrored against the adapter's order, so both list handlers turn a tapped row p
 * into adapter index count - p - 1. A swipe is passed to the hosting ResultActivity, and
 * stopRefreshing turns the spinner off.
 */
package cynenor.com.cynenor.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.CallLogPresenter;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.adapter.CallLogAdapter;
import cynenor.com.cynenor.view.CallLogView;
import cynenor.com.cynenor.bean.CallLogEntity;
import cynenor.com.cynenor.helper.SipHelper;
import cynenor.com.cynenor.storage.CallLogFileManager;

import java.util.LinkedList;

/**
 ** @description: This fragment displays the call log.
 ** Users can review call log, make call from log (click) and delete log (long press).
 **/
public class CallLogFragment
        extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, CallLogView {

    private SwipeRefreshLayout refreshLayout;
    private ListView callLogList;
    private CallLogAdapter adapter;
    private ResultActivity activity;
    private CallLogPresenter presenter;
    private String pendingNumber;


    /**
     * Tap handler. It mirrors the row: with 5 entries, tapping row 0 reads adapter item 4. It then
     * branches on device type. A pad dials the raw call number through makeCallFrom with the host
     * activity. A phone dials the normalized number through makeCall.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //Items are displayed in reverse order.
            CallLogEntity entity = (CallLogEntity) adapter.getItem(adapter.getCount() - position - 1);

            if (AppPreferences.isPad()) {
                pendingNumber = AppUtils.getCallNumber(entity);
                SipHelper.getInstance().makeCallFrom(pendingNumber, activity);
            } else {
                //Gets the number
                String number = AppUtils.getNormalizedCallNumber(entity);
                // An empty normalized number never reaches SipHelper; the user gets a
                // single-button message dialog instead.
                if (TextUtils.isEmpty(number)) {
                    ConfirmDialogFragment.newInstanceWithMessage(
                            StyledDialogFragment.DialogType.singleButton,
                            "无法拨打匿名账号")
                            .show(getActivity().getFragmentManager(), "");
                } else {
                    Log.d("CallLogFragment", "make call from history-- " + number);
                    SipHelper.getInstance().makeCall(number);
                }
            }
        }
    };

    /**
     * Long-press handler. It only opens a confirm dialog, and the row is deleted later in the
     * dialog's callback. For that reason position is final.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance();

            //Listens the delete button event.
            dlg.setDeleteListener(new ConfirmDialogFragment.OnDeleteListener() {
                @Override
                public void onDelete() {
                    Log.d("CallLogFragment", "OnItemLongClickListener: OnDelete");
                    // The index is computed when the user confirms, using the adapter count at
                    // that moment.
                    CallLogEntity entity =
                            (CallLogEntity) adapter.getItem(adapter.getCount() - position - 1);
                    //Removes the entity
                    CallLogFileManager.getInstance().removeEntry(entity);
                    // Reloads through the presenter so the list matches the log after the removal.
                    refreshList();
                }
            });
            dlg.show(getActivity().getFragmentManager(), "Delete");
            // Returning true consumes the long press, so the tap handler does not also fire and
            // start a call.
            return true;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a ResultActivity; any other host throws
        // ClassCastException here.
        this.activity = (ResultActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is cleared, onRefresh stops delegating to the activity.
        this.activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_call_log, container, false);
        //Initializes the ListView.
        callLogList = (ListView) root.findViewById(R.id.call_log_list);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refreshCallLog);
        refreshLayout.setOnRefreshListener(this);
        adapter = new CallLogAdapter(getActivity());
        callLogList.setAdapter(adapter);
        callLogList.setOnItemLongClickListener(itemLongClickListener);
        callLogList.setOnItemClickListener(itemClickListener);
        //Creates the presenter.
        presenter = new CallLogPresenter(this);
        return root;
    }

    public void refreshList() {
        // The presenter is created lazily here, so refreshList also works when called before
        // onCreateView.
        if (presenter == null) presenter = new CallLogPresenter(this);
        presenter.start();
    }

    @Override
    public void showCallLogs(LinkedList<CallLogEntity> callLogs) {
        // Before the view exists there is no adapter, so the result is dropped.
        if (adapter == null) return;
        /**
         * Sets the list of CallLogEntity(LinkedList) to the adapter.
         */
        adapter.setEntries(callLogs);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMessage(String message) {
        Log.d("CallLogFragment", message);
    }

    @Override
    public void onRefresh() {
        // The refresh is handed to the host with flag true. When detached nothing happens, and the
        // spinner keeps running until stopRefreshing is called.
        if (activity != null) activity.onFragmentRefresh(this, true);
    }

    @Override
    public void stopRefreshing() {
        if (refreshLayout == null) return;
        // Turns the spinner off only when it is showing, so extra calls do nothing.
        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
    }
}
