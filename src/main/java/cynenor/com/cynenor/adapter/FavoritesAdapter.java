/*
 * Lists file names from a list given to setFiles, in reverse order. Each row shows the name, the
 * file's modification time from MediaFileHelper in a fixed colour, and either a thumbnail for
 * jpg/png names or a type icon from FileUtils. There is a single row layout, with its child views
 * cached in a FavoritesViewHolder stored as the row's tag.
 */
package cynenor.com.cynenor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cynenor.com.cynenor.R;
import cynenor.com.cynenor.helper.MediaFileHelper;
import cynenor.com.cynenor.storage.FileUtils;

import java.util.ArrayList;

public class FavoritesAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<String> files = new ArrayList<>();

    private MediaFileHelper fileHelper;

    public FavoritesAdapter(Activity a){
        this.activity = a;
    }
    /**
     * Stores a shallow copy, so changes to the caller's list afterwards don't show until setFiles
     * is called again.
     */
    public void setFiles(ArrayList<String> fs){
        files = (ArrayList<String>)fs.clone();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int i) {
        return files.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Both return BaseAdapter's defaults: one view type, with type 0 for every row.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public View getView(int position, View row, ViewGroup viewGroup) {
        FavoritesViewHolder holder;

        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.list_item_favorites, viewGroup, false);
            holder = new FavoritesViewHolder();
            holder.name = (TextView)row.findViewById(R.id.file_name);
            holder.date = (TextView)row.findViewById(R.id.file_date);
            holder.icon = (ImageView)row.findViewById(R.id.file_icon);
            row.setTag(holder);
        } else {
            holder = (FavoritesViewHolder) row.getTag();
        }

        // newest file first
        int index = files.size()-position-1;
        // Positions count from the end of the list: with 5 files, position 0 reads index 4 and
        // position 4 reads index 0.
        String fileName = files.get(index).toString().trim();
        // A new helper is created on every bind and kept in the field; it supplies the date and
        // the thumbnail below.
        fileHelper = new MediaFileHelper();

        holder.name.setText(fileName);
        holder.date.setText(fileHelper.getFileModifiedTime(fileName));
        holder.date.setTextColor(activity.getResources().getColor(R.color.EC0001));
        // Same case rule as the chat adapter: only .jpg and .png in all lower or all upper case
        // get a thumbnail, and every other name gets a type icon.
        if(fileName.contains(".jpg")||fileName.contains(".png")||fileName.contains(".JPG")||fileName.contains(".PNG")) {
            holder.icon.setImageBitmap(fileHelper.loadThumbnail(fileName));
        }else {
            holder.icon.setImageResource(FileUtils.getFileIconResource(fileName));
        }
        return row;
    }


    private static class FavoritesViewHolder {
        TextView name;
        TextView date;
        ImageView icon;
    }
}
