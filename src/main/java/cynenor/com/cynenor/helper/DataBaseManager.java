/*
 * Stores chat messages as rows of MessageInfo fields in SQLite tables that callers name on each
 * call, and reads them back newest first. Each read and write gets the writable database from
 * ImDatabaseHelper, checks that it is open, and catches any exception, which it logs before
 * returning a default value. saveMessage writes rows, getLatestMessages and getMessagesPage read
 * them, and the two update methods change them in place. close releases the helper and clears the
 * singleton together.
 */
package cynenor.com.cynenor.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.bean.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over one SQLite database named by the user id. All access is synchronized on the
 * instance.
 */
public class DataBaseManager {

    private static DataBaseManager instance;
    /**
     * Public, and set once per instance from the user id; it is also the name passed to
     * ImDatabaseHelper.getInstance.
     */
    public String databaseName;
    private ImDatabaseHelper dbHelper;

    private DataBaseManager() {
        // Fixed at construction; close clears the singleton so the next getInstance picks up the
        // current user id.
        databaseName = AppUtils.getUserId();
        dbHelper = ImDatabaseHelper.getInstance(App.getContext(), databaseName);
    }

    /**
     * Builds the manager lazily on first use, and builds a new one after close has cleared it.
     */
    public static synchronized DataBaseManager getInstance() {
        if (instance == null) {
            instance = new DataBaseManager();
        }
        return instance;
    }

    /**
     * Callers choose the table on every call.
     * Returns the inserted row id, or -1 if the database is closed or anything throws.
     */
    public synchronized Integer saveMessage(boolean isLatest, String tableName, MessageInfo messageInfo) {
        Integer index = -1;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                if (isLatest) {
                    // With isLatest set, earlier rows for this remote_dn are deleted first, so
                    // after the insert this message is the only row for that remote in the table.
                    db.delete(tableName, "remote_dn = ?", new String[]{messageInfo.getRemoteDn()});
                }
                // These column names must match the ones read back in getLatestMessages and
                // getMessagesPage.
                ContentValues values = new ContentValues();
                values.put("local_id", messageInfo.getLocalID());
                values.put("create_time", messageInfo.getSendTime());
                values.put("type", messageInfo.getType());
                values.put("content", messageInfo.getBody());
                values.put("send_by_me", messageInfo.getSendByMe());
                values.put("remote_dn", messageInfo.getRemoteDn());
                values.put("new", messageInfo.getNews());
                values.put("show_time", messageInfo.getShowTime());
                values.put("send_status", messageInfo.getSendStatus());
                values.put("server_id", messageInfo.getServerID());
                db.insert(tableName, null, values);

                // SQLite keeps last_insert_rowid() per connection. Selecting it from the table
                // returns one row per table row, all with the same value, so only the first row is
                // read. The id is read with getInt, so it is taken as a 32-bit int, and if the
                // query returns no rows, index stays -1.
                String sql = "select last_insert_rowid() from " + tableName;
                Cursor cur = db.rawQuery(sql, null);
                if (cur.moveToFirst()) {
                    index = cur.getInt(0);
                }
                cur.close();
            }
        } catch (Exception e) {
            Log.d("DataBaseManager", "save - " + e.toString() + ": " + e.getMessage());
            // Reset here so that a failure after the id was read still returns -1.
            index = -1;
        }
        return index;
    }

    /**
     * Returns every row of the table, newest create_time first. A closed database gives an empty
     * list, and an exception partway through returns the rows read so far.
     */
    public synchronized List<MessageInfo> getLatestMessages(String tableName) {
        List<MessageInfo> dataList = new ArrayList();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                // tableName is concatenated into the SQL text, because table names cannot be bound
                // as parameters.
                String sql = "select * from " + tableName + " order by create_time desc";
                Cursor cur = db.rawQuery(sql, null);
                while (cur.moveToNext()) {
                    MessageInfo info = new MessageInfo();
                    // Columns are looked up by name on every row, so the column order in the table
                    // does not matter.
                    String localID = cur.getString(cur.getColumnIndex("local_id"));
                    long time = cur.getLong(cur.getColumnIndex("create_time"));
                    String type = cur.getString(cur.getColumnIndex("type"));
                    String content = cur.getString(cur.getColumnIndex("content"));
                    int sendbyMe = cur.getInt(cur.getColumnIndex("send_by_me"));
                    String remoteDn = cur.getString(cur.getColumnIndex("remote_dn"));
                    int isNew = cur.getInt(cur.getColumnIndex("new"));
                    int showtime = cur.getInt(cur.getColumnIndex("show_time"));
                    int sendStatus = cur.getInt(cur.getColumnIndex("send_status"));
                    String serverId = cur.getString(cur.getColumnIndex("server_id"));
                    info.setLocalID(localID);
                    info.setSendTime(time);
                    info.setType(type);
                    info.setBody(content);
                    info.setSendByMe(sendbyMe);
                    info.setRemoteDn(remoteDn);
                    info.setNews(isNew);
                    info.setShowTime(showtime);
                    info.setSendStatus(sendStatus);
                    info.setServerID(serverId);
                    dataList.add(info);
                }
                cur.close();
            }
        } catch (Exception e) {
            Log.d("DataBaseManager", "get lastest list - " + e.toString());
        }
        return dataList;
    }

    /**
     * Reads one page of 15 rows, newest first, after skipping offset rows: offset "0" gives the
     * newest 15 and "15" the next 15. Unlike getLatestMessages, any exception returns null rather
     * than a partial list, so callers must check for null.
     */
    public synchronized List<MessageInfo> getMessagesPage(String tableName, String offset) {
        List<MessageInfo> dataList = new ArrayList();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                // In SQLite's "limit ?, 15" form, the first value is the offset and the second is
                // the row count.
                String sql = "select * from " + tableName + " order by create_time desc limit ?, 15";
                Cursor cur = db.rawQuery(sql, new String[]{offset});
                while (cur.moveToNext()) {
                    MessageInfo info = new MessageInfo();
                    String localID = cur.getString(cur.getColumnIndex("local_id"));
                    long time = cur.getLong(cur.getColumnIndex("create_time"));
                    String msgType = cur.getString(cur.getColumnIndex("type"));
                    String content = cur.getString(cur.getColumnIndex("content"));
                    int sendbyMe = cur.getInt(cur.getColumnIndex("send_by_me"));
                    String remoteDn = cur.getString(cur.getColumnIndex("remote_dn"));
                    int isNew = cur.getInt(cur.getColumnIndex("new"));
                    int showtime = cur.getInt(cur.getColumnIndex("show_time"));
                    int sendStatus = cur.getInt(cur.getColumnIndex("send_status"));
                    String serverId = cur.getString(cur.getColumnIndex("server_id"));
                    info.setLocalID(localID);
                    info.setSendTime(time);
                    info.setType(msgType);
                    info.setBody(content);
                    info.setSendByMe(sendbyMe);
                    info.setRemoteDn(remoteDn);
                    info.setNews(isNew);
                    info.setShowTime(showtime);
                    info.setSendStatus(sendStatus);
                    info.setServerID(serverId);
                    dataList.add(info);
                }
                cur.close();
            }
        } catch (Exception e) {
            Log.d("DataBaseManager", "limit get - " + e.toString());
            dataList = null;
        }
        return dataList;
    }

    /**
     * Applies values only to rows for remoteDn whose new column equals 10, with the 10 bound as
     * the string "10". Errors are logged and otherwise ignored, and the number of changed rows is
     * not returned.
     */
    public synchronized void updateMessages(String tableName, String remoteDn, ContentValues values) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                String field = "remote_dn = ? and new = ?";
                db.update(tableName, values, field, new String[]{remoteDn, String.valueOf(10)});
            }
        } catch (Exception e) {
            Log.d("DataBaseManager", " update - " + e.toString() + ": " + e.getMessage());
        }
    }

    /**
     * Performs the same update as updateMessages, but always on table_lastest_new.
     */
    public synchronized void updateLatestNew(String remoteDn, ContentValues values) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                String field = "remote_dn = ? and new = ?";
                db.update("table_lastest_new", values, field, new String[]{remoteDn, String.valueOf(10)});
            }
        } catch (Exception e) {
            Log.d("DataBaseManager", "other update - " + e.toString() + ": " + e.getMessage());
        }
    }

    /**
     * Closes through the helper's closeAndReset and clears the singleton. A caller that kept the
     * old reference still holds this instance, whose dbHelper field is unchanged.
     */
    public synchronized void close() {
        if (dbHelper != null) {
            dbHelper.closeAndReset();
        }
        instance = null;
    }
}
