/*
 * Renders a list of users to pick from, and each row shows a name and a checked or unchecked icon.
 * The check state is not stored here. getView reads it from the ListView given to the constructor,
 * so the selection lives in that ListView.
 */
package cynenor.com.cynenor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cynenor.com.cynenor.R;
import cynenor.com.cynenor.bean.UserInfo;

import java.util.ArrayList;

/**
 * Add a contact list to render information management
 * **/
public class ContactPlusAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<UserInfo> users = new ArrayList<UserInfo>();
	private ListView listView;
	
	public ContactPlusAdapter(Activity activity, ListView listView) {
		this.activity = activity;
		this.listView = listView;
	}

	public void setUsers(ArrayList<UserInfo> users) {
		// Shallow copy, so the caller's later changes to its list do not reach the rows until
		// setUsers runs again.
		this.users = (ArrayList<UserInfo>)users.clone();
	}
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactPlusViewHolder viewHolder;
		View itemView = convertView;

		if (itemView == null) {
			itemView = activity.getLayoutInflater().inflate(R.layout.list_item_contact_plus, parent, false);
			viewHolder = new ContactPlusViewHolder();
			viewHolder.nameView = (TextView)itemView.findViewById(R.id.tv_contact_user);
			viewHolder.checkView = (ImageView)itemView.findViewById(R.id.iv_contact_check);
			itemView.setTag(viewHolder);
		} else {
			viewHolder = (ContactPlusViewHolder)itemView.getTag();
		}
		
		viewHolder.nameView.setText(users.get(position).getDisplayName());
		// The icon shows the checked state as it was at bind time, so it changes only when the row
		// is bound again.
		if (listView.isItemChecked(position)) {
			viewHolder.checkView.setImageResource(R.drawable.plus_checked);
		} else {
			viewHolder.checkView.setImageResource(R.drawable.plus_uncheck);
		}
		
		return itemView;
	}

	private static class ContactPlusViewHolder {
		TextView nameView;
		ImageView checkView;
	}
}
