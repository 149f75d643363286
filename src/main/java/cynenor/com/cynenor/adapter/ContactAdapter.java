/*
 * Shows contact names in a list, taking them from CheckInfo entries in tablet mode
 * (AppPreferences.isPad) and from UserInfo entries otherwise. getCount, getItem and getView all
 * make the same choice, so positions index one list. When the adapter is built with a
 * ContactClickListener, tablet rows also show a photo icon. Clicks on that icon go to the
 * listener, with the row position in the icon's tag.
 */
package cynenor.com.cynenor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.bean.CheckInfo;
import cynenor.com.cynenor.bean.UserInfo;

import java.util.ArrayList;

/**
 * Contacts list rendering information management
 * */

public class ContactAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	private ContactClickListener listener;

	private ArrayList<UserInfo> users = new ArrayList<UserInfo>();
	private ArrayList<CheckInfo> checks = new ArrayList<CheckInfo>();;

	public ContactAdapter(Activity activity) {
		this.activity = activity;
	}

	public ContactAdapter(Activity activity, ContactClickListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	/**
	 *                   
	 * @describe update user list data    
	 * @param users
	 */
	public void setUsers(ArrayList<UserInfo> users) {
		// Shallow copy, so the caller may change its list without changing the rows until the next
		// setUsers call.
		this.users = (ArrayList<UserInfo>)users.clone();
	}
	
	/**
     *                   
     * @describe update check user list data    
     * @param checks
     */
	public void setChecks(ArrayList<CheckInfo> checks) {
		// Copied the same way as in setUsers; this is the list read in tablet mode.
		this.checks = (ArrayList<CheckInfo>)checks.clone();
	}

	@Override
	public int getCount() {
		return AppPreferences.isPad() ? checks.size() : users.size();
	}

	@Override
	public Object getItem(int position) {
		return AppPreferences.isPad() ? checks.get(position) : users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ContactViewHolder viewHolder;
		View itemView = convertView;

		if (itemView == null) {
			itemView = activity.getLayoutInflater().inflate(
					R.layout.list_item_contact, parent, false);
			viewHolder = new ContactViewHolder();
			viewHolder.nameView = (TextView) itemView
					.findViewById(R.id.contact_user);
			// photoView is looked up only when a listener exists, and it is used below only under
			// that same condition.
			if (listener != null) {
				viewHolder.photoView = (ImageView) itemView
						.findViewById(R.id.contact_im);
			}
			viewHolder.unreadView = (TextView) itemView
					.findViewById(R.id.unread_msg);
			itemView.setTag(viewHolder);
		} else {
			viewHolder = (ContactViewHolder) itemView.getTag();
		}

		if (AppPreferences.isPad()) {
			viewHolder.nameView.setText(checks.get(position).getName());
		} else {
			viewHolder.nameView.setText(users.get(position).getDisplayName());
		}

		if (AppPreferences.isPad() && listener != null) {
			viewHolder.photoView.setVisibility(View.VISIBLE);
			viewHolder.photoView.setOnClickListener(this);
			// Tagging the icon with the position lets the listener find the row from the clicked
			// view, for example with (Integer) v.getTag().
			viewHolder.photoView.setTag(position);
		}

		return itemView;
	}

	@Override
	public void onClick(View v) {
		// Clicks arrive only from photo icons, and those are wired only when a listener was given.
		listener.onContactClick(v);
	}

	public interface ContactClickListener {
		void onContactClick(View v);
	}

	private static class ContactViewHolder {
		TextView nameView;
		ImageView photoView;
		TextView unreadView;
	}
}
