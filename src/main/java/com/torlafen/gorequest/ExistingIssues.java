/*
 * Keeps a local SQLite record of issues in one table, issues, where every column except the
 * autoincrement _id is text. insert adds rows with statuschanged at "0". updateStatus sets it to
 * "1" when a new status differs from the stored one, statusChangedCount counts the flagged rows,
 * and clearStatus resets one row by _id. Queries return raw Cursors that the caller positions and
 * closes. The per-column getters read the cursor's current row by name and fall back to 0 or an
 * empty string when a read fails.
 */
package com.torlafen.gorequest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExistingIssues extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "gorequest.db";
    private static final int SCHEME_VERSION = 1;

    public ExistingIssues(Context context) {
        super(context, DATABASE_NAME, null, SCHEME_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        // statuschanged holds the strings "0" or "1"; getStatusChanged reads it back as an int.
        db.execSQL("create table issues (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayid TEXT, url TEXT, site TEXT, status TEXT, statuschanged TEXT, topic TEXT, issuedate TEXT, location TEXT, thumbnail TEXT);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String displayid, String url, String site, String status, String topic, String issuedate, String location, String thumbnail) {
        ContentValues cv = new ContentValues();
        cv.put("displayid", displayid);
        cv.put("url", url);
        cv.put("site", site);
        cv.put("status", status);
        cv.put("statuschanged", "0");
        cv.put("topic", topic);
        cv.put("issuedate", issuedate);
        cv.put("location", location);
        cv.put("thumbnail", thumbnail);
        getWritableDatabase().insert("issues", "displayid", cv);
    }

    public void delete(long id) {
        String[] args = { String.valueOf(id) };
        // SQLite column names are case-insensitive, so _ID matches the _id key.
        getWritableDatabase().delete("issues", "_ID=?", args);
    }

    public boolean updateStatus(String site, String displayid, String newStatus) {
        String[] args = { site, displayid };
        // Rows are matched on the site and displayid pair. If none matches, the flag stays false
        // and the update below changes no row.
        Cursor c = getReadableDatabase().query("issues", new String[] {"status" }, "site=? and displayid=?", args, "", "", "");
        boolean statusChanged = false;
        ContentValues cv;

        if (c.moveToFirst()) {
            if (!c.getString(0).contentEquals(newStatus)){
                statusChanged = true;
            }
        }
        c.close();

        // The status is always written, but the flag is only raised here and never lowered. A
        // change therefore stays counted until clearStatus runs for that row.
        if (statusChanged) {
            cv = new ContentValues(2);
            cv.put("status", newStatus);
            cv.put("statuschanged", "1");
        }
        else {
            cv = new ContentValues(1);
            cv.put("status", newStatus);
        }

        try {
            getWritableDatabase().update("issues", cv, "site=? and displayid=?", args);
        }
        catch (Exception e) {
            // The exception covers only the update; the query above is not wrapped.
            statusChanged = false;  // nothing was stored
        }
        return statusChanged;
    }

    public void clearStatus(long id) {
        String[] args = { String.valueOf(id) };
        ContentValues cv = new ContentValues(1);
        cv.put("statuschanged", "0");

        getWritableDatabase().update("issues", cv, "_ID=?", args);
    }

    public int statusChangedCount() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id from issues where statuschanged=\"1\"", null);
        int ret = cursor.getCount();
        cursor.close();

        return (ret);
    }

    /**
     * The Cursor holds every column and starts before the first row, so the caller must move it
     * before reading and close it afterwards.
     */
    public Cursor getRecord(String site, String displayid) {
        String[] args = { site, displayid };

        return(getReadableDatabase().query("issues", null, "site=? and displayid=?", args, "", "", ""));
    }

    public Cursor getAll() {
        // Newest rows come first, because autoincrement ids only grow.
        return(getReadableDatabase().rawQuery("SELECT _id, displayid, url, site, status, topic, issuedate, location, thumbnail, statuschanged from issues ORDER BY _id DESC", null));
    }

    /**
     * Any failure to read the column, such as a name outside the cursor's columns, gives 0 instead
     * of an exception.
     */
    private int getInt(Cursor c, String column) {
        int ret = 0;
        try {
            ret = c.getInt(c.getColumnIndex(column));
        }
        catch (Exception e) {}

        return(ret);
    }

    private long getLong(Cursor c, String column) {
        long ret = 0;
        try {
            ret = c.getInt(c.getColumnIndex(column));
        }
        catch (Exception e) {}

        return(ret);
    }

    /**
     * A failed read gives an empty string instead of an exception.
     */
    private String getString(Cursor c, String column) {
        String ret = "";
        try {
            ret = c.getString(c.getColumnIndex(column));
        }
        catch (Exception e) {}

        return(ret);
    }

    public long getId(Cursor c) {
        return (getLong(c, "_id"));
    }

    public String getDisplayId(Cursor c) {
        return (getString(c, "displayid"));
    }

    public String getURL(Cursor c) {
        return (getString(c, "url"));
    }

    public String getSite(Cursor c) {
        return (getString(c, "site"));
    }

    public String getStatus(Cursor c) {
        return (getString(c, "status"));
    }

    public String getTopic(Cursor c) {
        return (getString(c, "topic"));
    }

    public String getIssueDate(Cursor c) {
        return (getString(c, "issuedate"));
    }

    public String getLocation(Cursor c) {
        return (getString(c, "location"));
    }

    public String getThumbnailLocation(Cursor c) {
        return (getString(c, "thumbnail"));
    }

    public int getStatusChanged(Cursor c) {
        return (getInt(c, "statuschanged"));
    }
}
