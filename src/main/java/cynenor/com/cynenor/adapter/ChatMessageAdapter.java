/*
 * Feeds a ListView with one conversation's messages, drawn as eight row kinds: text, image, voice
 * and file, each in a received and a sent form. loadMessages pulls the list from the
 * ImHistoryManager singleton. getView picks a kind per message from its type and body, inflates or
 * reuses a row, caches the row's child views in a ChatViewHolder kept as the row's tag, then fills
 * in the content and the time header. Picture and file rows also tag an inner container with the
 * message's local id, so that when the manager reports a finished download through onFileReady,
 * the matching on-screen row is found and updated in place. Clicks on a row's background go to the
 * MessageClickCallback with the row's list position as the clicked view's tag.
 */
package cynenor.com.cynenor.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.ImFileConfig;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.bean.MessageInfo;
import cynenor.com.cynenor.helper.DateFormatter;
import cynenor.com.cynenor.helper.ImHistoryManager;
import cynenor.com.cynenor.storage.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ChatMessageAdapter extends BaseAdapter implements ImHistoryManager.DownloadListener {

    /**
     * Row kinds returned by getItemViewType. ListView needs each one to lie between 0 and
     * viewTypeCount - 1, so the values 0 to 7 must stay contiguous.
     */
    private final int TYPE_RECEIVED = 0;
    private final int TYPE_SEND = 1;
    private final int TYPE_RECEIVED_IMG = 2;
    private final int TYPE_SEND_IMG = 3;
    private final int TYPE_RECEIVED_AUDIO = 4;
    private final int TYPE_SEND_AUDIO = 5;
    private final int TYPE_RECEIVED_FILE = 6;
    private final int TYPE_SEND_FILE = 7;
    /**
     * Must stay one more than the largest TYPE_ value, or the list's view recycler is handed an
     * out-of-range type.
     */
    private final int viewTypeCount = 8;
    /**
     * Replaced wholesale by loadMessages and may become null there; getCount and onFileReady both
     * treat null as no messages.
     */
    private ArrayList<MessageInfo> messages = new ArrayList<>();
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Searched by tag in onFileReady to find a downloaded message's row while it is on screen.
     */
    private ListView listView;
    private MessageClickCallback listener;

    /**
     * Receives the clicked row background, whose tag holds the Integer list position set in
     * bindContent.
     */
    public interface MessageClickCallback {
        void messageClick(View view);
    }

    public ChatMessageAdapter(Activity a, MessageClickCallback listener, ListView listview){
        this.activity = a;
        this.listView = listview;
        this.listener = listener;
        // Registering here is what routes later download completions to onFileReady on this
        // adapter.
        ImHistoryManager.getInstance().setDownloadListener(this);
        inflater = LayoutInflater.from(this.activity);
    }

    /**
     * Replaces the list without notifying the ListView, so the caller has to call
     * notifyDataSetChanged before rows reflect it. isRead is passed through to the manager
     * unchanged.
     */
    public void loadMessages(String friend, boolean isRead){
        messages = ImHistoryManager.getInstance().getMessages(friend, isRead);
    }

    public int getCount() {
        if(messages!=null) return messages.size();
        else return 0;
    }

    public MessageInfo getMessage(int position) {
        return messages.get(position);
    }

    public Object getItem(int position) {
        return getMessage(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        MessageInfo message = getMessage(position);
        return getViewType(message);
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        MessageInfo message = getMessage(position);
        int viewType = getItemViewType(position);
        String content = message.getBody();
        String id = message.getLocalID();
        ChatViewHolder holder;

        // A recycled convertView only ever comes from the same view type, because getItemViewType
        // and getViewTypeCount keep the kinds apart, so its holder's fields match viewType.
        if (convertView == null) {
            convertView = inflateView(viewType, viewGroup);
        }

        holder = (ChatViewHolder) convertView.getTag();
        // A freshly inflated row has no tag yet; initViews builds the holder and stores it on the
        // row.
        if (holder == null) {
            holder = new ChatViewHolder();
            initViews(holder, convertView, viewType);
        }

        // Content and time are rebound on every call, because a recycled row still shows the
        // previous message.
        bindContent(holder, viewType, content, id, position);
        bindTime(holder, position);
        return convertView;
    }

    /**
     * A sendByMe value of 1 selects the received kinds and any other value selects the sent kinds.
     * Within each, message type "1" means text. Otherwise the body is matched by substring, with
     * ".amr" checked before the image extensions, so a body containing both ".amr" and ".jpg"
     * becomes a voice row. Anything else becomes a file row.
     */
    private int getViewType(MessageInfo message) {
        int viewType = 0;
        String messageType = message.getType();
        String content = message.getBody();
        switch (message.getSendByMe()){
            case 1:
                if("1".equals(messageType)){    // text message
                    viewType = TYPE_RECEIVED;
                }else if (content.contains(".amr")){
                    viewType = TYPE_RECEIVED_AUDIO;
                }else if(content.contains(".jpg")||content.contains(".png")||content.contains(".JPG")||content.contains(".PNG")){
                    viewType = TYPE_RECEIVED_IMG;
                }else {
                    viewType = TYPE_RECEIVED_FILE;
                }
                break;
            default:
                if("1".equals(messageType)){    // text message
                    viewType = TYPE_SEND;
                }else if (content.contains(".amr")){
                    viewType = TYPE_SEND_AUDIO;
                }else if(content.contains(".jpg")||content.contains(".png")||content.contains(".JPG")||content.contains(".PNG")){
                    viewType = TYPE_SEND_IMG;
                }else {
                    viewType = TYPE_SEND_FILE;
                }
                break;
        }
        return viewType;
    }

    /**
     * Picks the layout for each kind. The default branch is never reached with values from
     * getViewType, but it keeps v assigned.
     */
    public View inflateView(int viewType, ViewGroup vg) {
        View v;
        switch (viewType){
            case TYPE_RECEIVED:
                v = inflater.inflate(R.layout.item_received_message, vg, false);
                break;
            case TYPE_SEND:
                v = inflater.inflate(R.layout.item_send_message, vg, false);
                break;
            case TYPE_RECEIVED_IMG:
                v = inflater.inflate(R.layout.item_received_pic, vg, false);
                break;
            case TYPE_SEND_IMG:
                v = inflater.inflate(R.layout.item_send_pic, vg, false);
                break;
            case TYPE_RECEIVED_AUDIO:
                v = inflater.inflate(R.layout.item_received_voice, vg, false);
                break;
            case TYPE_SEND_AUDIO:
                v = inflater.inflate(R.layout.item_send_voice, vg, false);
                break;
            case TYPE_RECEIVED_FILE:
                v = inflater.inflate(R.layout.item_received_file, vg, false);
                break;
            case TYPE_SEND_FILE:
                v = inflater.inflate(R.layout.item_send_file, vg, false);
                break;
            default:
                v = inflater.inflate(R.layout.item_send_message, vg, false);
                break;
        }
        return v;
    }

    /**
     * Only the fields for the row's kind are looked up and the rest stay null, so bindContent must
     * get the same viewType. Voice rows need only the icon, since their click handler goes on
     * itemBg.
     */
    private void initViews(ChatViewHolder holder, View row, int viewType) {
        holder.itemBg = (RelativeLayout)row.findViewById(R.id.im_item_bg);
        holder.timeText = (TextView)row.findViewById(R.id.list_chat_time);
        switch (viewType){
            case TYPE_RECEIVED:
            case TYPE_SEND:
                holder.messageText = (TextView)row.findViewById(R.id.list_chat_message);
                break;
            case TYPE_RECEIVED_AUDIO:
            case TYPE_SEND_AUDIO:
                holder.voiceIcon = (ImageView)row.findViewById(R.id.list_chat_voice);
                break;
            case TYPE_RECEIVED_IMG:
            case TYPE_SEND_IMG:
                holder.picParas = (RelativeLayout) row.findViewById(R.id.list_pic_paras);
                holder.picView = (ImageView) row.findViewById(R.id.list_chat_picture);
                holder.picProgress = (ProgressBar) row.findViewById(R.id.list_pic_progress);
                break;
            default:
                holder.fileIcon = (ImageView)row.findViewById(R.id.list_file_icon);
                holder.fileName = (TextView)row.findViewById(R.id.list_file_name);
                holder.fileParas = (LinearLayout)row.findViewById(R.id.list_file_paras);
                holder.fileSize = (TextView)row.findViewById(R.id.list_file_size);
                holder.fileProgress = (ProgressBar)row.findViewById(R.id.list_file_progress);
                break;
        }
        row.setTag(holder);
    }

    /**
     * Fills the kind-specific views. Every kind except text also sets a click listener and the
     * position tag on itemBg, which must be rewritten on each bind because rows are recycled.
     */
    private void bindContent(ChatViewHolder holder, int viewType, final String body, String localID, final int position) {

        switch (viewType) {
            case TYPE_RECEIVED:
            case TYPE_SEND:
                holder.messageText.setText(body);
                break;
            case TYPE_RECEIVED_AUDIO:
            case TYPE_SEND_AUDIO:
                // getViewType only picks a voice kind when the body contains ".amr", so this test
                // holds for every voice row.
                if (body.contains(".amr")) {
                    holder.itemBg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.messageClick(v);
                        }
                    });
                    holder.itemBg.setTag(position);
                }
                break;
            case TYPE_RECEIVED_IMG:
            case TYPE_SEND_IMG:
                // The spinner is shown first and hidden only once the local file decodes. If the
                // file isn't there yet, the decode gives null, the spinner stays, and onFileReady
                // later fills in the image.
                holder.picProgress.setVisibility(View.VISIBLE);
                // The body carries the file name base64-encoded in the second field when split on
                // "::".
                String fileName = AppUtils.base64Decode(body.split("::")[1]);
                String filePath = imFilePath(fileName);
                try{
                    Bitmap bitmap = loadBitmap(filePath);
                    if(bitmap!=null) {
                        holder.picProgress.setVisibility(View.GONE);
                    }
                    // A null bitmap also clears any picture left over from the recycled row.
                    holder.picView.setImageBitmap(bitmap);
                }catch (Exception e){
                    Log.e("ImChatAdapter", "load pic - "+e.getMessage()+" - "+e.toString());
                }
                // tag lets onFileReady find this row by the message's local id
                holder.picParas.setTag(localID);
                holder.itemBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.messageClick(v);
                    }
                });
                holder.itemBg.setTag(position);
                break;
            default:
                holder.fileProgress.setVisibility(View.VISIBLE);
                String name, size;
                // A sent file's body is its local path. The name is the part after the last "/",
                // so "/sdcard/a/report.pdf" gives "report.pdf", and the size is read from that
                // path. A received file is looked up in the IM file directory by its decoded name.
                if(viewType==TYPE_SEND_FILE){
                    name = body.substring(body.lastIndexOf("/") + 1, body.length());
                    size = FileUtils.getFileSize(body);
                }else {
                    name = AppUtils.base64Decode(body.split("::")[1]);
                    size = FileUtils.getFileSize(imFilePath(name));
                }
                holder.fileName.setText(name);
                holder.fileSize.setText(size);

                // The bar is hidden once AppUtils.isEmptySize reports a real size; otherwise it
                // stays until onFileReady supplies the size text.
                if(!AppUtils.isEmptySize(size))
                    holder.fileProgress.setVisibility(View.GONE);
                holder.fileParas.setTag(localID);
                holder.itemBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.messageClick(v);
                    }
                });
                holder.itemBg.setTag(position);
                break;
        }
    }

    /**
     * Joins the IM file directory with the name, then compares canonical paths. If the joined path
     * resolves inside the directory, it is returned as is. The separator added to the prefix stops
     * a sibling such as "imx" from matching "im". Otherwise, or if canonicalisation throws, only
     * the last component of the name is kept, so "../../x.jpg" becomes dir + "x.jpg". An empty
     * directory setting is checked against the working directory ".".
     */
    private static String imFilePath(String name) {
        String dir = ImFileConfig.imFileDir;
        String path = dir + name;
        try {
            String basePath = new File(dir.isEmpty() ? "." : dir).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (new File(path).getCanonicalPath().startsWith(prefix)) {
                return path;
            }
        } catch (IOException e) {
            Log.e("ImChatAdapter", "resolve path - " + e.toString());
        }
        return dir + new File(name).getName();
    }

    /**
     * Absolute difference in milliseconds: 240000 ms (4 minutes) counts as close, but exactly
     * 300000 ms does not.
     */
    private boolean isCloseInTime(long time1, long time2) {
        long distance = time1 - time2;
        if (distance < 0 ) {
            distance = -distance;
        }
        // Is the time close (within five minutes)
        if (distance < 5 * 60 * 1000) {
            return true;
        }
        return false;
    }

    /**
     * The first row always shows its timestamp. A later row shows one only when it is five minutes
     * or more from the previous message, so a burst of messages shares one header.
     */
    private void bindTime(ChatViewHolder holder, int position) {
        if(position==0){
            String date = DateFormatter.init(activity).formatTimestamp(messages.get(position).getSendTime());
            holder.timeText.setText(date);
            holder.timeText.setVisibility(View.VISIBLE);
        }else {
            // If either read throws, the exception is printed and a 0 stays in that variable, and
            // the difference is taken against it.
            long time1 = 0, time2 = 0;
            try{
                time1 = messages.get(position).getSendTime();
                time2 = messages.get(position-1).getSendTime();
            }catch (Exception e){
                e.printStackTrace();
            }
            if(isCloseInTime(time1, time2)){
                holder.timeText.setVisibility(View.GONE);
            }else {
                String date = DateFormatter.init(activity).formatTimestamp(messages.get(position).getSendTime());
                holder.timeText.setText(date);
                holder.timeText.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Two-pass decode: decodeOptions reads only the image's dimensions, then the file is decoded
     * subsampled toward the 420 px target. This keeps each row's bitmap small. The result is null
     * when BitmapFactory can't decode the file.
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = decodeOptions(path);
        int reqWidth = 420, reqHeight = 420;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    /**
     * With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without building a
     * bitmap. loadBitmap reuses this same options object after clearing the flag.
     */
    public static BitmapFactory.Options decodeOptions(String path) {
        BitmapFactory.Options options = null;
        try {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Log.e("ImChatAdapter", " get options - "+e.toString()+": "+e.getMessage());
        }
        return options;
    }

    /**
     * Takes the larger of the two rounded ratios. For example, a 1680x1260 image against 420x420
     * gives a width ratio of 4 and a height ratio of 3, so 4. An image within 420 on both sides
     * keeps 1. Rounding means a 600 px side gives round(1.43) = 1 and is decoded at full size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Rotates by angle degrees through a matrix and returns a new bitmap built with filtering. A
     * 90-degree turn of a 400x300 image gives 300x400.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * Type 1 refreshes a picture row and type 2 a file row, both found by the localId tag. A row
     * that isn't currently attached returns null and is skipped; getView loads it when it shows.
     * A call from the download thread is posted to the UI thread, which reads the list and the rows,
     * and decodes the bitmap. A friend without history has no list and no row to refresh.
     */
    @Override
    public void onFileReady(final int type, final String localId, final String sizeText) {
        // Re-posts the call to the UI thread and returns, so everything below runs on the UI
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFileReady(type, localId, sizeText);
                }
            });
            return;
        }
        if (messages == null) return;
        // Linear scan by local id; every matching message is handled, but findViewWithTag returns
        // only the first view under the list that carries that tag.
        for(int i=0; i<messages.size(); i++){
            if(messages.get(i).getLocalID().equals(localId)){
                if(type==1){
                    final RelativeLayout picParas = (RelativeLayout) listView.findViewWithTag(localId);
                    if(picParas!=null) {
                        final ProgressBar progress = (ProgressBar) picParas.findViewById(R.id.list_pic_progress);
                        final ImageView picView = (ImageView) picParas.findViewById(R.id.list_chat_picture);
                        String name = AppUtils.base64Decode(messages.get(i).getBody().split("::")[1]);
                        String path = imFilePath(name);
                        try{
                            // The bitmap is decoded here on the UI thread. runOnUiThread called
                            // from the UI thread runs its Runnable at once rather than queuing it.
                            final Bitmap bitmap = loadBitmap(path);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setVisibility(View.GONE);
                                    picView.setImageBitmap(bitmap);
                                }
                            });
                        }catch (Exception e){
                            Log.e("ImChatAdapter", e.getMessage()+" - "+e.toString());
                        }
                    }
                }else if(type==2){
                    // The size text reported with the download replaces the one bindContent
                    // showed, and the spinner is hidden.
                    final LinearLayout fileParas = (LinearLayout) listView.findViewWithTag(localId);
                    if(fileParas!=null) {
                        final TextView sizeView = (TextView) fileParas.findViewById(R.id.list_file_size);
                        final ProgressBar progress = (ProgressBar) fileParas.findViewById(R.id.list_file_progress);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.setVisibility(View.GONE);
                                sizeView.setText(sizeText);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Cache of one row's child views; only the fields used by the row's kind are non-null.
     */
    public static class ChatViewHolder {
        TextView messageText;
        TextView timeText;
        RelativeLayout itemBg;
        ImageView voiceIcon;
        RelativeLayout picParas;
        ImageView picView;
        ProgressBar picProgress;
        LinearLayout fileParas;
        ImageView fileIcon;
        TextView fileName;
        TextView fileSize;
        ProgressBar fileProgress;
    }
}
