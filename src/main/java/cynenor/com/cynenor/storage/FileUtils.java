package cynenor.com.cynenor.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import cynenor.com.cynenor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Locale;

/**
 * File helpers for the chat and favorites screens: MIME type and icon by name, the path behind a
 * picked Uri, and the size text of a file.
 */
public class FileUtils {

	/**
	 * The type of the name's extension. An unknown one gives the any-type literal itself, as
	 * callers compare the result with that literal by reference.
	 */
	public static String getMimeType(String fileName) {
		String name = fileName == null ? "" : new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "*/*";
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(dot + 1).toLowerCase(Locale.US));
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.US));
		}
		return type == null ? "*/*" : type;
	}

	public static int getFileIconResource(String fileName) {
		String type = getMimeType(fileName);
		if (type.startsWith("image/")) {
			return R.drawable.ic_file_image;
		} else if (type.startsWith("audio/")) {
			return R.drawable.ic_file_audio;
		} else if (type.startsWith("video/")) {
			return R.drawable.ic_file_video;
		} else if (type.startsWith("text/") || type.equals("application/pdf")
				|| type.equals("application/msword") || type.equals("application/rtf")
				|| type.startsWith("application/vnd.ms-")
				|| type.startsWith("application/vnd.openxmlformats")
				|| type.startsWith("application/vnd.oasis.opendocument")) {
			return R.drawable.ic_file_document;
		}
		return R.drawable.ic_file_unknown;
	}

	/**
	 * The file behind a file or content Uri. A content Uri with no readable file path is copied
	 * into the cache dir under its display name. Never null: "" when nothing can be read.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return "";
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath() == null ? "" : uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return "";
		}
		String path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
		if (path != null && new File(path).canRead()) {
			return path;
		}
		String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
		if (name == null) {
			name = uri.getLastPathSegment() == null ? "file" : uri.getLastPathSegment();
		}
		File copy = new File(context.getCacheDir(), new File(name).getName());
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			return copy.getPath();
		} catch (Exception e) {
			Log.d("FileUtils", e.toString() + ": " + e.getMessage());
			return "";
		}
	}

	private static String queryColumn(Context context, Uri uri, String column) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			Log.d("FileUtils", e.toString() + ": " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The size text of a file, e.g. "512B", "1.50KB" or "2.00MB"; "" when there is no such file.
	 */
	public static String getFileSize(String path) {
		File file = new File(path == null ? "" : path);
		if (!file.isFile()) {
			return "";
		}
		long size = file.length();
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.2fKB", size / 1024f);
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.US, "%.2fMB", size / (1024f * 1024));
		}
		return String.format(Locale.US, "%.2fGB", size / (1024f * 1024 * 1024));
	}
}
