/*
 * Lists the file names returned by CacheFileLister, with rows mirrored against the adapter, so
 * each list handler turns row p into index count - p - 1. Tapping an image name decodes the file
 * from StoragePaths.getFilesPath() into an overlay; any other file goes to an external viewer
 * through ACTION_VIEW. A long press on a row hands deletion to MediaFileHelper.confirmDelete, and
 * a long press on the overlay offers to copy the picture to the camera folder. selectedFile and
 * picture are shared by the tap handler, the save dialog and the close button, and the list is
 * reloaded in every onResume.
 */
package cynenor.com.cynenor.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.adapter.FavoritesAdapter;
import cynenor.com.cynenor.helper.MediaFileHelper;
import cynenor.com.cynenor.storage.CacheFileLister;
import cynenor.com.cynenor.storage.FileUtils;
import cynenor.com.cynenor.storage.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @description: This fragment displays the favorited files.
 * Users can open a file or view a picture, and long press a file to delete it.
 */
public class FavoritesFragment extends BaseFragment {
    private Activity activity;
    private ListView fileList;
    private RelativeLayout pictureLayout;
    private ImageView pictureView, closeButton;
    private FavoritesAdapter fileAdapter;
    private MediaFileHelper fileManager;
    /**
     * Holds the bitmap shown in the overlay until the close button recycles it.
     */
    private Bitmap picture;
    /**
     * Set by each tap and read by the save dialog, so a save copies the file tapped last.
     */
    private String selectedFile; // The selected file name (not the path)

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedFile = (String) fileAdapter.getItem(fileAdapter.getCount() - position - 1);
            // A name counts as a picture when it contains .jpg or .png in all-lowercase or
            // all-uppercase. Every other name takes the external-viewer path.
            if (selectedFile.contains(".jpg")
                    || selectedFile.contains(".png")
                    || selectedFile.contains(".JPG")
                    || selectedFile.contains(".PNG")) {
                // The full path is the files directory string joined directly to the name. When
                // the file cannot be decoded, decodeFile returns null and the overlay shows no
                // image.
                picture = BitmapFactory.decodeFile(StoragePaths.getFilesPath() + selectedFile);
                pictureView.setImageBitmap(picture);
                pictureLayout.setVisibility(View.VISIBLE);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String type = FileUtils.getMimeType(selectedFile);
                    if (type == "*/*"){
                        Toast.makeText(activity, getResources().getString(R.string.unsupport_type), Toast.LENGTH_SHORT).show();
                    } else {
                        File file = new File(StoragePaths.getFilesPath() + selectedFile);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(FileProvider.getUriForFile(App.getContext(),
                                    App.getContext().getPackageName() + ".fileprovider", file), type);
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), type);
                        }
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any failure, such as no app being able to handle the type, shows the
                    // no_open_file toast instead of crashing.
                    Toast.makeText(activity, getResources().getString(R.string.no_open_file), Toast.LENGTH_SHORT).show();
                    Log.d("FavoritesFragment", e + "");
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener =
            new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the same mirrored index as the tap handler, so the file deleted is the
                    // one on the pressed row.
                    String fileName = (String) fileAdapter.getItem(fileAdapter.getCount() - position - 1);
                    fileManager.confirmDelete(fileName, FavoritesFragment.this);
                    return true;
                }
            };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_favorites, container, false);
        fileList = (ListView) root.findViewById(R.id.favorites_file_list);
        pictureLayout = (RelativeLayout) root.findViewById(R.id.favorites_picture_Layout);
        pictureView = (ImageView) root.findViewById(R.id.favorites_image_view);
        pictureView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext())
                        .setMessage(getResources().getString(R.string.save_tips))
                        .setPositiveButton(getResources().getString(R.string.cancel_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A null result means the copy produced no path, so no toast or
                                // scan follows.
                                String filePath = fileManager.copyToCameraFolder(selectedFile);
                                if (filePath != null) {
                                    Toast.makeText(App.getContext(), getResources().getString(R.string.save_to_ablum), Toast.LENGTH_SHORT).show();
                                    // update the gallery immediately
                                    getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.fromFile(new File(filePath))));
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                alertBuilder.show();
                // Returns false, so the long press is not marked consumed.
                return false;
            }
        });
        closeButton = (ImageView) root.findViewById(R.id.favorites_close_image);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is hidden, and the bitmap's pixel memory is freed. The field still
                // points at the recycled bitmap until the next tap decodes a new one.
                pictureLayout.setVisibility(View.INVISIBLE);

                if (picture != null) {
                    picture.recycle();
                    System.gc();
                }
            }
        });
        fileAdapter = new FavoritesAdapter(getActivity());
        fileList.setAdapter(fileAdapter);
        fileList.setOnItemLongClickListener(itemLongClickListener);
        fileList.setOnItemClickListener(itemClickListener);
        // Created last in onCreateView; the handlers only use it after user interaction.
        fileManager = new MediaFileHelper();
        return root;

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("FavoritesFragment", "on resume");
        // Reloads on every resume so files added or removed while the fragment was off screen
        // appear.
        loadFiles();
    }

    /**
     * @function:Gets all files from the storage.
     */
    public void loadFiles() {
        List<String> files = CacheFileLister.getInstance().listFiles();
        // A null result detaches the adapter and removes the row views, and a later non-null
        // result reattaches the same fileAdapter. An empty, non-null list takes the normal path
        // and shows no rows.
        if (files == null) {
            fileList.removeAllViewsInLayout();
            fileList.setAdapter(null);
        } else {
            fileList.setAdapter(fileAdapter);
            if (fileAdapter != null) {
                Log.d("FavoritesFragment", "size: " + files.size());
                // The names are handed over as a new ArrayList, so the adapter does not hold the
                // lister's list.
                fileAdapter.setFiles(new ArrayList<>(files));
                fileAdapter.notifyDataSetChanged();
            }
        }
    }

}
