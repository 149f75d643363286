/*
 * Keeps one SQLite helper per process for a database file named after the dn given on the first
 * getInstance call. On a file's first open it creates ten message tables and one extra table with
 * the same columns. Later getInstance calls ignore their arguments and return the cached helper
 * until closeAndReset closes the database and clears the reference, so a different dn only takes
 * effect after a reset.
 */
package cynenor.com.cynenor.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ImDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * One instance for the process; the dn passed on the first getInstance call names the file
	 * until closeAndReset clears it.
	 */
	private static ImDatabaseHelper instance;

	private ImDatabaseHelper(Context context, String name) {
		// The version is fixed at 1 and onUpgrade is empty, so onCreate runs only when the file
		// does not exist yet.
		super(context, name, null, 1);
	}

	public static ImDatabaseHelper getInstance(Context context, String dn) {
		if (instance == null) {
			// For example, dn "123" opens the file 123.db.
			instance = new ImDatabaseHelper(context, dn + ".db");
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Creates table_im_0 through table_im_9 with identical columns, each keyed by the text
		// local_id.
		for(int i=0;i<10;i++){
			String sql = "create table if not exists table_im_" + i
					+" ( local_id text primary key " +
					" , create_time integer not null" +
					", type text not null" +
					", content text not null" +
					", send_by_me integer not null"+
					", remote_dn text not null"+
					", new integer"+
					", show_time integer"+
					", send_status integer"+
					", server_id text"+
					" )";
			try {
				sqLiteDatabase.execSQL(sql);
                // This runs on every pass of the loop, and "if not exists" turns every pass after
                // the first into a no-op.
                sql = "create table if not exists table_lastest_new"
                        +" ( local_id text primary key " +
                        " , create_time integer not null" +
                        ", type text not null" +
                        ", content text not null" +
                        ", send_by_me integer not null"+
                        ", remote_dn text not null"+
                        ", new integer"+
                        ", show_time integer"+
                        ", send_status integer"+
                        ", server_id text"+
                        " )";
                sqLiteDatabase.execSQL(sql);
			} catch (Exception e) {
				// A failed statement is only logged and the loop goes on to the next index, so one
				// failure does not stop the other tables.
				Log.d("OpenDbHelper", e.toString() + ": " + e.getMessage());
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}

	/**
	 * Works on the static instance rather than on this object, so a call through any reference
	 * resets the shared helper.
	 */
	public void closeAndReset() {
		if (instance != null) {
			try {
				// getWritableDatabase opens the file if needed and then closes it. Any error is
				// logged and the reference is still cleared.
				instance.getWritableDatabase().close();
			} catch (Exception e) {
				Log.d("OpenDbHelper", e.toString() + ": " + e.getMessage());
			}
			instance = null;
		}
	}
}
