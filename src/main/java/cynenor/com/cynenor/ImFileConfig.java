/*
 * Holds the Im_file directory path, built once when the class loads.
 */
package cynenor.com.cynenor;

import cynenor.com.cynenor.storage.StoragePaths;

import java.io.File;

public class ImFileConfig {
    public static final String imFileDir = StoragePaths.getFilesPath() + "Im_file" + File.separator;
}
