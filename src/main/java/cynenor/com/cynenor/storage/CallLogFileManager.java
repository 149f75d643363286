/*
 * Keeps the call log in memory as a list running from oldest to newest, and mirrors changes to a
 * JSON file in the cache dir. getEntries loads the list lazily. createEntry builds an entry for a
 * call, addEntry appends it, and three methods then amend the newest entry. Every method that
 * changes the list, except clearEntries, rewrites the whole file, and all of them except addEntry
 * and clearEntries then tell the registered listeners to refresh.
 */
package cynenor.com.cynenor.storage;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.bean.CallLogEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import us.talnevel.sdk.ClientCall;
import us.talnevel.sdk.Common;

public class CallLogFileManager {

	private static CallLogFileManager instance = null;
	private LinkedList<CallLogEntity> entries = new LinkedList<CallLogEntity>();
	/**
	 * Upper bound on the kept entries, applied when loading and when adding; with 100 and a full
	 * list, addEntry drops one entry from the head before appending.
	 */
	private int maxEntries = 100;
	private static final Object lock = new Object();
	private LinkedList<CallLogChangeListener> listeners = new LinkedList<CallLogChangeListener>();

	public static CallLogFileManager getInstance() {
		// Created on first use; the second null check, inside the class lock, stops two threads
		// that both saw null from each creating an instance.
		if (instance == null) {
			synchronized (CallLogFileManager.class) {
				if (instance == null)
					instance = new CallLogFileManager();
			}
		}
		return instance;
	}

	private CallLogFileManager() {
	}

	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}
    
	/**
	 * @describe get the call log file path, creating the file if missing
	 *          
	 * @return the file path
	 */
	private String getFilePath() {
		// The file name depends on tablet mode. A missing file is created empty, and if that fails
		// the path is returned anyway.
		String dir = AppPreferences.isPad()?StoragePaths.getCacheDirPath()+"mobile_call_history":StoragePaths.getCacheDirPath()+"call_history"; 
		File f = new File(dir);
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dir;
	}

	public LinkedList<CallLogEntity> getEntries() {
		// An empty list is reloaded from the file, so the file is read again on each call while
		// the log is empty.
		if (entries == null || entries.size() < 1) {
			entries = loadEntries();
		}
		if (entries == null) {
			entries = new LinkedList<CallLogEntity>();
		}
		return entries;
	}
    
	/**
	 * @describe add a call log entry, dropping the oldest ones above the limit
	 * 
	 * @param entry
	 */
	public synchronized void addEntry(CallLogEntity entry) {
		entries = getEntries();
		// Trimming before adding keeps the size at most maxEntries, and after the limit is lowered
		// it drops all the excess entries, oldest first.
		while (entries.size() >= maxEntries)
			entries.removeFirst();
		entries.add(entry);
		saveEntries();
	}

	private LinkedList<CallLogEntity> loadEntries() {
		try {
			FileInputStream fi = new FileInputStream(getFilePath());
			if (fi.available() != 0) {
				LinkedList<CallLogEntity> entriesReaded = readEntries(fi);
				if (entriesReaded != null) {
					// Keeps only the newest maxEntries: with 150 read and a limit of 100, the
					// sublist from 50 to 150 is appended to the current list.
					if (entriesReaded.size() > maxEntries)
						entries.addAll(entriesReaded.subList(
								entriesReaded.size() - maxEntries,
								entriesReaded.size()));
					else
						entries = entriesReaded;
				}
			} else {
				// readEntries closes the stream it parses; an empty file's stream is closed here.
				fi.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entries;
	}

	public void removeEntry(CallLogEntity e) {
		if (entries.contains(e)) {
			// Only the removal is done under the lock; the file is saved and listeners are told
			// even when the entry was not in the list.
			synchronized (lock) {
				entries.remove(e);
			}
		}
		saveEntries();
		notifyListeners();
	}
   
	/**
	 * @describe update the number of the last call log entry
	 * 
	 * @param client
	 * @param address
	 */
	public void updateLastEntryAddress(ClientCall client, String address) {
		// Works on the newest entry. An incoming call takes the address as caller and an outgoing
		// call takes it as callee, and the other side is cleared. With no entries, the file is
		// still saved and listeners are still told.
		if (entries != null && entries.size() >= 1) {
			CallLogEntity e = entries.get(entries.size() - 1);
			entries.remove(e);
			if (client.getCallDirection().equals(Common.CallDirection.CallDirectionIncoming)) {
				e.setFrom(address);
				e.setTo("");
			} else {
				e.setTo(address);
				e.setFrom("");
			}
			entries.add(e);
		}
		saveEntries();
		notifyListeners();
	}

	public void completeLastEntry(String callTime) {
		if (entries != null && entries.size() >= 1) {
			CallLogEntity e = entries.get(entries.size() - 1);
			entries.remove(e);
			e.setDuration(callTime);
			e.setCallLogStatus(Common.CallLogStatus.CallLogStatusSuccess);
			entries.add(e);
		}
		saveEntries();
		notifyListeners();
	}

	public void markLastMissed() {
		if (entries != null && entries.size() >= 1) {
			CallLogEntity e = entries.get(entries.size() - 1);
			entries.remove(e);
			e.setCallLogStatus(Common.CallLogStatus.CallLogStatusMissed);
			entries.add(e);
		}
		saveEntries();
		notifyListeners();
	}

	private void saveEntries() {
		try {
			// FileOutputStream without append truncates the file, so the whole list is written out
			// each time.
			FileOutputStream fi = new FileOutputStream(getFilePath());
			writeEntries(entries, fi);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * @describe save the call log informations on the file
	 * 
	 * @param source
	 * @param fi
	 */
	private static void writeEntries(LinkedList<CallLogEntity> source,FileOutputStream fi) {
		Gson gson = new Gson();
		// The whole list becomes one JSON array; getBytes uses the platform default charset, which
		// is also the one readEntries decodes with.
		String str = gson.toJson(source);
		try {
			fi.write(str.getBytes());
			fi.flush();
			fi.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
	/**
	 * @describe read the call log informations from the file
	 * 
	 * @param fi
	 * @return the entries, or null if reading failed
	 */
	@SuppressWarnings("unchecked")
	private static LinkedList<CallLogEntity> readEntries(FileInputStream fi) {
		LinkedList<CallLogEntity> items = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[1024];
			int length = 0;
			while ((length = fi.read(readBuffer)) != -1) {
				baos.write(readBuffer, 0, length);
			}
			// Lenient mode lets Gson accept loosely formed JSON, and the TypeToken keeps the
			// element type, so entries come back as CallLogEntity. Any failure returns null, which
			// loadEntries treats as nothing loaded.
			String str = new String(baos.toByteArray());
			Gson gson = new Gson();
			JsonReader reader = new JsonReader(new StringReader(str));
			reader.setLenient(true);
			Type listType = new TypeToken<LinkedList<CallLogEntity>>() {
			}.getType();
			items = gson.fromJson(reader, listType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}
   
	/**
	 * @describe create the new log entry information by the call log
	 *          
	 * @param client
	 * @return the new entry
	 */
	public CallLogEntity createEntry(ClientCall client) {
		// get the current call informations
		CallLogEntity neoEntry = new CallLogEntity();
		String calledAddr = client.getRemoteAddress();
		String calledName = client.getRemoteName();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		Date dat = new Date();
		String time = sdf.format(dat);
		Common.CallDirection dir = client.getCallDirection();
		neoEntry.setCallDirection(dir);
		neoEntry.setCallLogStatus(Common.CallLogStatus.CallLogStatusSuccess);
		// Incoming calls store the remote address as caller, and outgoing calls store the remote
		// name as callee; the time is kept to the minute.
		if (dir.equals(Common.CallDirection.CallDirectionIncoming)) {
			neoEntry.setFrom(calledAddr);
			neoEntry.setTo("");
		} else {
			neoEntry.setTo(calledName);
			neoEntry.setFrom("");
		}
		neoEntry.setTime(time);
		neoEntry.setDuration("00:00");

		Log.d("CallLogFileManager", "addr is " + calledAddr + " name: "
				+ calledName);
		return neoEntry;
	}

	public void clearEntries() {
		// Clears memory only: the file is not rewritten and listeners are not told. Because the
		// list is now empty, the next getEntries reloads it from the file.
		entries.clear();
	}

	public void addListener(CallLogChangeListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(CallLogChangeListener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	private void notifyListeners() {
		for (CallLogChangeListener listener : listeners) {
			listener.refreshCallLog();
		}
	}

	public interface CallLogChangeListener {
		public void refreshCallLog();
	}

}
