package cynenor.com.cynenor.Log;

import android.os.Environment;
import android.text.TextUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *A singleton instance capturing the log messages being printed out by the application.
 *Messages are written to the cynenor.txt file which is then zipped along with
 *device information.
 *
 */
public class LogCollector implements Runnable
{
	/**
	 * It is created lazily on the first getInstance call, and the activity and the logcat thread
	 * share this one object.
	 */
	private static LogCollector instance = null;
	private Process logcatProcess;
	private String cynenorLogPath = "";
	private volatile String logFilePath =""; 
	private String zipPath ="";
	private String deviceInfoPath = "";
	private String logDir="";
	/**
	 * Counts the bytes that runLogcat writes to logFilePath, including the restored tail. saveLogs
	 * copies the last 5 MB or less of this count.
	 */
	private volatile int bytesWritten=0;
	
	/**
	 * Constructor to get new instance of the LogCollector class.
	 * 
	 */
	private LogCollector(){}
	
	/**
	 * Returns a new or existing instance of the LogCollector class.
	 * @returns instance of the LogCollector class.
	 */
	public static LogCollector getInstance()
	{
	if(instance == null)
	{
	instance = new LogCollector();
	}
	return instance;
	}

	/**
	 * Starts the the logcollector thread.
	 * @param logDir directory in which the logcat output file is written
	 */
	public void start(String logDir)
	{
			// The argument is used as a directory, and runLogcat writes cynenor.txt inside it.
			this.logDir = logDir;
			new Thread(this).start();
	}
	
	
	/**
	 * Deletes every .zip in logPath so that only the archive built afterwards remains. The
	 * directory is created first so that the listing has a directory to read.
	 */
	private void clearOldZips(String logPath) {
		try{
			File directory = new File(logPath);
			directory.mkdirs();
			// get all the files from a directory
			if(directory.isDirectory()){
				File[] fList = directory.listFiles(new FilenameFilter() {

                    /**
                     * Accept only files with .zip extension.
                     */
                    public boolean accept(File dir, String name) {

                        return (name.endsWith(".zip"));

                    }

                });

				for (File file : fList){
					file.delete();
				 }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Saves logs to disk.
     * 
     * @param appVersion Version of Cynenor app
     * @param sdkVersion unused
     * 
     */
    public void saveLogs(String appVersion, String sdkVersion) {

        try {

            // check if external storage is available.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                // get the path where logs can be stored.
                File path = Environment.getExternalStorageDirectory();

                File dir = new File(path, "cynenor");
                if(!dir.exists()) dir.mkdirs();

                cynenorLogPath = path.toString() + File.separator + "cynenor" +File.separator +"cynenor.txt";
                //get the current date
                String dateInString =new Date().toString();

                //logFile path.
                zipPath = appVersion + "-" + dateInString
                		 + "-LOGS.zip";
                
                
                // Old archives are cleared before createZip writes the new one, so the new archive
                // is kept.
                clearOldZips(path+File.separator+"cynenor"+File.separator);
                zipPath = path.toString() + File.separator + "cynenor" +File.separator + zipPath;

                deviceInfoPath = path.toString() + File.separator + "cynenor" +File.separator + "deviceinfo.txt";

                File logFile = new File(cynenorLogPath);
                if(!(logFile.exists())){
                        logFile.createNewFile();
                    }
                }

            // Copies the tail of the logcat file into the cynenor folder. This runs even when
            // storage is not mounted, using paths left from an earlier call.
            copyTail(logFilePath, bytesWritten, cynenorLogPath);

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            File deviceInfo = new File(deviceInfoPath);
            if(!(deviceInfo.exists())){
                deviceInfo.createNewFile();
            }

            // PrintWriter truncates the file, so the device info is rewritten on each save.
            PrintWriter out = new PrintWriter(deviceInfo);
            try {
                String deviceInfoTxt = "Cynenor Version: "+ appVersion;
                deviceInfoTxt = deviceInfoTxt + "\n Device-info:" ;
                deviceInfoTxt = deviceInfoTxt + "\n OS Version: " + System.getProperty("os.version")
                        + "("+android.os.Build.VERSION.INCREMENTAL+")";
                deviceInfoTxt = deviceInfoTxt + "\n Android: " + android.os.Build.VERSION.RELEASE;
                deviceInfoTxt = deviceInfoTxt + "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
                deviceInfoTxt = deviceInfoTxt + "\n Device: " + android.os.Build.DEVICE;
                deviceInfoTxt = deviceInfoTxt + "\n Model (and Product): " + android.os.Build.MODEL
                        + " ("+ android.os.Build.PRODUCT + ")";
                deviceInfoTxt = deviceInfoTxt + "\n Manufacture: " + android.os.Build.MANUFACTURER;
                deviceInfoTxt = deviceInfoTxt + "\n Display: " + android.os.Build.DISPLAY;
                deviceInfoTxt = deviceInfoTxt + "\n Brand: " + android.os.Build.BRAND;

                out.write(deviceInfoTxt);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

		// Zipping needs a log path, which is set only once external storage has been mounted.
		if (!TextUtils.isEmpty(cynenorLogPath)) {
			createZip(cynenorLogPath,deviceInfoPath,
					zipPath);
		}
    }

	
	
	/*
	 * Recording the last 5MB of log
	 */
	private void copyTail(String src,int srcSize,String dest){
		// For example, a srcSize of 7 MB skips the first 2 MB and copies 5 MB, while a srcSize of
		// 3 MB copies all 3 MB. A short source ends with an EOFException, and dest keeps what was
		// copied up to that point.
		int recordSize=5*1024*1024;
		int size;
		
		try {
			FileInputStream input = null;
			FileOutputStream output = null;
			input = new FileInputStream(src);
			byte[] bt = new byte[1024];

			if(srcSize>recordSize){
				
				size=recordSize;
				input.skip(srcSize-recordSize);
				
			}
			else{
				size=srcSize;
			}
			
			try {
				output = new FileOutputStream(dest);
				try {
					while (size > 0) {
						int count = input.read(bt, 0, Math.min(size, bt.length));
						if (count == -1) {
							// We were asked for more data than was actually there.
							throw new EOFException("Unexpected end of data");
						}
						output.write(bt, 0, count);
						size -= count;
					}
				} finally {
					output.close();
				}
				
			} finally {
				input.close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	

	
	/**
	 * Creates a Zip file.
	 * @param path Path to Cynenor logs
	 * @param deviceInfoZipPath Path to the device info file
	 * @param target LogCollector zip file path
	 * 
	 */
	private void createZip(String path, String deviceInfoZipPath, String target) {
		ZipOutputStream out = null;
		FileOutputStream fileOut = null;

		try {

			fileOut = new FileOutputStream(target);
			out = new ZipOutputStream(fileOut);
			byte[] buffer = new byte[1024];

			// first  Zip with logs.
		    ZipEntry zipEntry= new ZipEntry("cynenor.txt");
			FileInputStream fileInput = null;
			int bytes_read = 0;
			try {
			    out.putNextEntry(zipEntry);
				fileInput = new FileInputStream(path);
				while ((bytes_read = fileInput.read(buffer)) != -1) {
					out.write(buffer, 0, bytes_read);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// close the entry and file stream
				out.closeEntry();
				fileInput.close();
			}

			//Second Zip with device info
		    zipEntry= new ZipEntry("deviceinfo.txt");
			bytes_read = 0;
			try {
			    out.putNextEntry(zipEntry);
				fileInput = new FileInputStream(deviceInfoZipPath);
				while ((bytes_read = fileInput.read(buffer)) != -1) {
					out.write(buffer, 0, bytes_read);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// close this entry and file stream
				out.closeEntry();
				fileInput.close();
			}

			//Third Zip with exception logs
			File exceptionDir =new File(Environment.getExternalStorageDirectory()+File.separator+"cynenorException/");
			if (exceptionDir .exists() && exceptionDir .isDirectory())
			{
			try {
				for (File exceptionFile : Arrays.asList(exceptionDir.listFiles())) {
				    zipEntry = new ZipEntry(exceptionFile.getName());
				    out.putNextEntry(zipEntry);
					fileInput = new FileInputStream(exceptionFile);
					bytes_read = 0;
					while ((bytes_read = fileInput.read(buffer)) != -1) {
						out.write(buffer, 0, bytes_read);
					}
					fileInput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// close the last entry and file stream
				out.closeEntry();
				fileInput.close();
			}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}


    /** Return the path of zipped log
	 * returns path to zipped logs.
     * @return String
     */
    public String getZipPath(){
            return zipPath;
    }


    /**
     * Implement functionality to start logcat.
     * 
     * @see java.lang.Runnable#run()
     */
	public void run() {
		runLogcat();
	}

	private void runLogcat()
	{
		InputStream in = null;
		try
		{
			//Stream the logcat output with timestamps.
			logcatProcess = Runtime.getRuntime().exec("logcat -v time ");
			in = logcatProcess.getInputStream();
			logFilePath = logDir + File.separator + "cynenor.txt";
			
			File destination = new File(logFilePath);
			String tempLogFilePath = logFilePath+".tmp";
			int nSize=0;
			
			// Before the file is truncated, its tail of 5 MB or less is saved to a .tmp file and
			// written back first, so earlier logs survive a restart of the thread.
			if(destination.exists()){
				nSize=(int)destination.length();
				copyTail(logFilePath,nSize,tempLogFilePath);
			}
			else
				destination.createNewFile();
			
			byte[] bt = new byte[1024];
			FileOutputStream output = null;
			try
			{
				// Opening without append truncates the file.
				output = new FileOutputStream(destination);
				try
				{
					if( (new File(tempLogFilePath)).exists()){
						FileInputStream tempLogInput = new FileInputStream(tempLogFilePath);
						int len = 0;
		
						while((len = tempLogInput.read(bt)) > 0)
						{
							output.write(bt, 0, len);
							bytesWritten+=len;
						}
						
						tempLogInput.close();
						(new File(tempLogFilePath)).delete();
					}
		
					int count=0;
					while ((count = in.read(bt, 0, bt.length)) != -1) {
						output.write(bt, 0, count);
						bytesWritten+=count;
					}
					// This is reached only when the logcat output ends, and the exception is
					// caught and printed below.
					throw new EOFException("Unexpected end of data");
		
				} finally
				{
					output.close();
				}
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
