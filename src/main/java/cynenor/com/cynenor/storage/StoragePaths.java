package cynenor.com.cynenor.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import cynenor.com.cynenor.App;

import java.io.File;

public class StoragePaths {

	/**
	 * Falls back to the internal files dir when there is no external one. The trailing separator
	 * is always added, as callers append file names directly to the result; the dir is ensured
	 * only when hasFreeSpace is true.
	 */
	public static String getFilesPath() {

		Context context = App.getContext();
		File file = context.getExternalFilesDir(null);
		String result = (file == null ? context.getFilesDir() : file ) + "";
		if (context != null) {
			result += File.separator;
			if (hasFreeSpace()) {
				ensureDirectory(result);
			}
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Returns "" when there is no context or no external cache dir. Without free space, the dir is
	 * returned with its trailing separator all the same, and is not created.
	 */
	public static String getCacheDirPath() {

		Context context = App.getContext();
		String result = "";

		if (context != null && context.getExternalCacheDir() != null) {

			if (hasFreeSpace()) {
				result = context.getExternalCacheDir() + File.separator;
				ensureDirectory(result);
			} else {
				result = context.getExternalCacheDir() + File.separator;
			}
		}

		return result;
	}

	/**
	 * @describe judge if the phone space is enough
	 * @return true if at least 1 MB is available
	 */
	public static Boolean hasFreeSpace() {
		// Checks the internal data partition, not the external dirs it gates.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blocks = stat.getAvailableBlocks();
		// Integer division rounds anything under 1 MB down to 0. For example, 200 blocks of 4096
		// bytes is 819200 bytes, which gives 0 MB and counts as no space.
		long availableMB = blocks * stat.getBlockSize() / 1024 / 1024;
		if (availableMB > 0) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * @describe if directory does not exist，create it
	 * @param path
	 */
	public static void ensureDirectory(String path) {

		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		} else if (!dirFile.isDirectory()) {
			// A plain file at the path is deleted and replaced by a directory. mkdir creates only
			// the last level.
			dirFile.delete();
			dirFile.mkdir();
		}
	}
}
