/*
 * Renders the call history newest first, as rows that show the other party, duration, time, call
 * kind and an outgoing-call icon. setEntries copies the list, and getView reads each entry
 * counting back from the end of that copy. It picks the number and label from the call status and
 * direction, then turns the number into display text through InfoCache. Tablet mode
 * (AppPreferences.isPad) skips number formatting and builds the name from findByMobile instead.
 */
package cynenor.com.cynenor.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.bean.CallLogEntity;
import cynenor.com.cynenor.helper.InfoCache;

import java.util.LinkedList;

import us.talnevel.sdk.Common;

/**
 * Call history list rendering information management
 * */
public class CallLogAdapter extends BaseAdapter {

	private Activity activity;

	private LinkedList<CallLogEntity> entries = new LinkedList<CallLogEntity>();

	public CallLogAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setEntries(LinkedList<CallLogEntity> dataSource) {
		// clone makes a shallow copy, so adding to or removing from the caller's list does not
		// change the rows until setEntries is called again, but the entry objects are shared.
		this.entries = (LinkedList<CallLogEntity>) dataSource.clone();
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CallLogViewHolder viewHolder;
		View itemView = convertView;

		if (itemView == null) {
			itemView = activity.getLayoutInflater().inflate(
					R.layout.list_item_call_log, parent, false);
			viewHolder = new CallLogViewHolder();
			viewHolder.numberView = (TextView) itemView
					.findViewById(R.id.callNumber);
			viewHolder.durationView = (TextView) itemView
					.findViewById(R.id.callDuration);
			viewHolder.dateView = (TextView) itemView.findViewById(R.id.callDate);
			viewHolder.directionView = (TextView) itemView
					.findViewById(R.id.callDirection);
			viewHolder.iconView = (ImageView) itemView.findViewById(R.id.phoneIcon);
			itemView.setTag(viewHolder);
		} else {
			viewHolder = (CallLogViewHolder) itemView.getTag();
		}

		// Reverses the order so the last entry comes first: with 5 entries, position 0 reads index
		// 4 and position 4 reads index 0.
		int entryIndex = entries.size() - position - 1;
		CallLogEntity entry = entries.get(entryIndex);

		String numberStr;
		String callInfo;
		boolean isMissing = false;
		boolean isOutcoming = false;

		// A missed call is shown by its caller number; otherwise incoming calls show the caller
		// and outgoing calls show the callee.
		if (entry.getCallLogStatus() != Common.CallLogStatus.CallLogStatusMissed) {
			if (entry.getCallDirection().equals(
					Common.CallDirection.CallDirectionIncoming)) {
				callInfo = activity.getResources().getString(
						R.string.inComingCall);
				numberStr = entry.getFrom();
			} else {
				callInfo = activity.getResources().getString(
						R.string.outComingCall);
				numberStr = entry.getTo();
				isOutcoming = true;
			}
		} else {
			isMissing = true;
			numberStr = entry.getFrom();
			callInfo = activity.getResources().getString(R.string.missingCall);
		}
		
		if (!AppPreferences.isPad()) {
			numberStr = AppUtils.formatCallNumber(numberStr);
		}
		
		// Every text in the row takes the same colour, EC04 for missed calls and EC01 for the
		// rest.
		int textColorId = isMissing ? R.color.EC04 : R.color.EC01;

		int color = activity.getResources().getColor(textColorId);
		viewHolder.durationView.setText(entry.getDuration());
		viewHolder.durationView.setTextColor(color);
		
		if (AppPreferences.isPad()) {
		    String[] info = InfoCache.getInstance().findByMobile(numberStr);
		    String name = info[0];
	        if (TextUtils.isEmpty(name)) {
	            viewHolder.numberView.setText(numberStr);
	        } else {
	            // findByMobile gives the name at index 0 and a count as text at index 1. A count
	            // of "0" shows the name alone; any other count is shown after the name, between
	            // the or and others strings.
	            if (info[1].equals("0")) {
	                viewHolder.numberView.setText(name);
	            } else {
	                viewHolder.numberView.setText(name + activity.getString(R.string.or)
	                        + info[1] + activity.getString(R.string.others));
	            }
	        }
		} else {
		    viewHolder.numberView.setText(InfoCache.getInstance().getDisplayName(numberStr));
		}
		viewHolder.numberView.setTextColor(color);
		viewHolder.dateView.setText(entry.getTime());
		viewHolder.dateView.setTextColor(color);
		viewHolder.directionView.setText(callInfo);
		viewHolder.directionView.setTextColor(color);

		// INVISIBLE rather than GONE keeps the icon's space in the layout when the call was not
		// outgoing.
		viewHolder.iconView.setVisibility(isOutcoming ? View.VISIBLE : View.INVISIBLE);

		return itemView;
	}

	private static class CallLogViewHolder {
		TextView numberView;
		TextView durationView;
		TextView dateView;
		TextView directionView;
		ImageView iconView;
	}
}
