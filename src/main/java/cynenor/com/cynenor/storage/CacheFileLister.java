package cynenor.com.cynenor.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Get the list of files under Files directory
 * */
public class CacheFileLister {
	/**
	 * Created eagerly when the class loads.
	 */
	private static CacheFileLister instance = new CacheFileLister();

	public static CacheFileLister getInstance() {
		return instance;
	}
	
	/**
	 * @describe get the original file list, oldest first
	 * @return the file names, or null if there are none
	 */
	private String[] listRawFiles() {
		final File file = new File(StoragePaths.getFilesPath());
		String[] files = file.list();
		// A missing, unreadable or empty directory gives null rather than an empty array.
		if (files == null || files.length == 0) {
			return null;
		}
		// The directory lists in no set order; the newest file comes last.
		Arrays.sort(files, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Long.valueOf(new File(file, a).lastModified()).compareTo(new File(file, b).lastModified());
			}
		});
		return files;
	}
    /**
     * @describe get the file list
     *           without the entries voices and mobile_dn_record
     * @return the file names, or null if there are none
     */
	public List<String> listFiles() {
		String[] files = listRawFiles();
		if (files == null) {
			return null;
		}

		List<String> result = new ArrayList<String>();

		for (String file : files) {
			// "voices" and "mobile_dn_record" are left out. The result can be empty even when the
			// raw list is not.
			if (!"voices".equals(file) && !"mobile_dn_record".equals(file)) {
				result.add(file);
			}
		}

		return result;
	}
}
