package cynenor.com.cynenor.storage;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * DN record manager, stored as "key = value" lines in the mobile_dn_record file
 */
public class DnRecordManager {
	
	/**
	 * One static map is shared by every caller. It is rebuilt from the file on each getInstance
	 * call.
	 */
	private static Map<String,String>records = new HashMap<>();
	private static DnRecordManager instance = new DnRecordManager();
	
	public static DnRecordManager getInstance(){
		loadRecords();
		return instance;
	}

	public void appendRecord(String id, String value) {
		StringBuffer line = new StringBuffer();
		try {
			File recordFile = new File(StoragePaths.getFilesPath()
					+ "mobile_dn_record");
			if (!recordFile.exists())
				recordFile.createNewFile();
			FileWriter fileWriter = new FileWriter(recordFile, true);
			// Each call appends one "id = value" line. A repeated id adds another line, and on
			// load the later line wins because put overwrites.
			line.append(id).append(" = ").append(value).append("\n");
			fileWriter.write(line.toString());
			fileWriter.close();
		} catch (Exception e) {
			 Log.d("NativeContactsDnManager", e.toString() + ": " +
			 e.getMessage());
		}
	}

	public static void loadRecords() {
		// The map is cleared first so that it mirrors the file after the reload.
		if(records !=null && records.size()>0){
			records.clear();
		}
		try {

			File recordFile = new File(StoragePaths.getFilesPath()
					+ "mobile_dn_record");
			if (!recordFile.exists())
				recordFile.createNewFile();
			BufferedReader reader= new BufferedReader(new FileReader(recordFile));
	        String nextLine;
	        while ((nextLine = reader.readLine()) != null) {
	            // Split at the first " = " only, so a value may hold it too. A line without it is
	            // skipped, and the load goes on with the next line.
	            String[] nameValue = nextLine.split(" = ", 2);
	            if (nameValue.length == 2)
	                records.put(nameValue[0], nameValue[1]);
	        }
	        reader.close();
		} catch (Exception e) {
			 Log.d("NativeContactsDnManager", e.toString() + ": " +
			 e.getMessage());
		}
	}
	
	/**
	 * Overwrites the file with the map, one "id = value" line each, so repeated ids leave one line.
	 */
	public void saveRecordstoFile() {
		try {
			FileWriter fileWriter = new FileWriter(new File(StoragePaths.getFilesPath()
					+ "mobile_dn_record"));
			for (Map.Entry<String, String> record : records.entrySet()) {
				fileWriter.write(record.getKey() + " = " + record.getValue() + "\n");
			}
			fileWriter.close();
		} catch (Exception e) {
			Log.d("NativeContactsDnManager", e.toString() + ": " + e.getMessage());
		}
	}

	/**
	 * Returns "" when the map is empty. When the map is not empty, an unknown id gives null.
	 */
	public  String getRecord(String id){
		if(records != null && records.size()>0)
		return records.get(id);
		else return "";
	}

}
