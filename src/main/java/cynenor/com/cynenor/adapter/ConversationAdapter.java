/*
 * Lists conversations, one row per ConversationInfo, showing the peer name, a preview line, a
 * formatted chat time and a new-message marker. setConversations stores a copy of the given list,
 * which getCount and getView read. Rows reuse a ConversationViewHolder kept in the view tag.
 */
package cynenor.com.cynenor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cynenor.com.cynenor.R;
import cynenor.com.cynenor.bean.ConversationInfo;
import cynenor.com.cynenor.helper.DateFormatter;

import java.util.ArrayList;

public class ConversationAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ConversationInfo> conversations = new ArrayList<>();

    public ConversationAdapter(Context c) {
        this.context = c;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * ArrayList.clone makes a shallow copy. Later adds or removes in the caller's list don't reach
     * the adapter, but changes to the shared ConversationInfo objects do. The ListView is not
     * notified here.
     */
    public void setConversations(ArrayList<ConversationInfo> c) {
        conversations = (ArrayList<ConversationInfo>) c.clone();
    }

    @Override
    public int getCount() {
        if (conversations != null)
            return conversations.size();
        else
            return 0;
    }

    public ConversationInfo getConversation(int position) {
        return conversations.get(position);
    }

    @Override
    public Object getItem(int i) {
        return getConversation(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View row = convertView;
        ConversationViewHolder holder;

        // Only newly inflated rows look up their child views. A recycled row reuses the holder
        // from its tag, which works because every row uses the same layout.
        if (row == null) {
            row = inflater.inflate(R.layout.list_item_conversation, parent, false);
            holder = new ConversationViewHolder();
            holder.userName = (TextView)row.findViewById(R.id.conversation_user);
            holder.notification = (TextView)row.findViewById(R.id.conversation_notification);
            holder.content = (TextView)row.findViewById(R.id.conversation_content);
            holder.time = (TextView)row.findViewById(R.id.conversation_time);
            row.setTag(holder);
        } else {
            holder = (ConversationViewHolder) row.getTag();
        }

        holder.userName.setText(conversations.get(i).getName());
        String type = conversations.get(i).getMsgType();
        String msg = conversations.get(i).getLastestNew();
        // When getMsgType is non-empty it is shown instead of the latest message text.
        if(TextUtils.isEmpty(type)) {
            holder.content.setText(msg);
        }else {
            holder.content.setText(type);
        }
        String date = DateFormatter.init(context).formatTime(conversations.get(i).getChatTime());
        holder.time.setText(date);
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout doesn't shift.
        if(conversations.get(i).getShowNews()) {
            holder.notification.setVisibility(View.VISIBLE);
        }else {
            holder.notification.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    private static class ConversationViewHolder {
        TextView userName;
        TextView notification;
        TextView content;
        TextView time;
    }
}
