/*
 * Binds a list of BusinessInfo to rows that show a name, some content and an edit icon, and the
 * icon reports its row's item to a BusinessSelectListener. getView inflates a row only when no
 * recycled view is given. It keeps the child views in a BusinessViewHolder, stored as a keyed tag,
 * so later binds skip findViewById.
 */
package cynenor.com.cynenor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cynenor.com.cynenor.R;
import cynenor.com.cynenor.bean.BusinessInfo;

import java.util.ArrayList;

public class BusinessInfoAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<BusinessInfo> items = new ArrayList<BusinessInfo>();
	private BusinessSelectListener listener;

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show up when the
	 * rows are next bound.
	 */
	public void setItems(ArrayList<BusinessInfo> items) {
		this.items = items;
	}

	public BusinessInfoAdapter(Activity activity,
			BusinessSelectListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		BusinessViewHolder viewHolder;
		View itemView = convertView;

		if (itemView == null) {
			itemView = activity.getLayoutInflater().inflate(
					R.layout.consumer_contact_item, parent, false);
			viewHolder = new BusinessViewHolder();
			viewHolder
					.setContentView((TextView) itemView
							.findViewById(R.id.businessContent));
			viewHolder
					.setNameView((TextView) itemView
							.findViewById(R.id.businessName));
			viewHolder.setEditIcon((ImageView)itemView.findViewById(R.id.edit_icon));
			// The tag is keyed by R.id.business_item, and the else branch must read it back with
			// the same key.
			itemView.setTag(R.id.business_item, viewHolder);
		} else {
			viewHolder = (BusinessViewHolder) itemView.getTag(R.id.business_item);
		}

		viewHolder.getContentView().setText(items.get(position).getContent());
		viewHolder.getNameView().setText(items.get(position).getBusinessName());
		// A new listener is set on every bind, so a recycled row reports the item at its current
		// position and not the one it was first built for.
		viewHolder.getEditIcon().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// With no listener passed to the constructor, clicks on the icon do nothing.
				if(listener!=null){
					listener.onBusinessSelected(items.get(position));
				}
			}
		});

		return itemView;
	}

	public interface BusinessSelectListener {
		void onBusinessSelected(BusinessInfo info);
	}

	class BusinessViewHolder {

		TextView nameView;
		TextView contentView;
		ImageView editIcon;

		public TextView getNameView() {
			return nameView;
		}

		public void setNameView(TextView nameView) {
			this.nameView = nameView;
		}

		public TextView getContentView() {
			return contentView;
		}

		public void setContentView(TextView contentView) {
			this.contentView = contentView;
		}

		public ImageView getEditIcon() {
			return editIcon;
		}

		public void setEditIcon(ImageView editIcon) {
			this.editIcon = editIcon;
		}
	}
}
