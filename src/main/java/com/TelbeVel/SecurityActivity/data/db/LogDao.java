/*
 * Creates tables from an XML schema resource, then stores info pages and scan reports and reads
 * info pages back as Record objects. All database access goes through the SqlExecutor passed in,
 * which close() closes. Every statement is CREATE TABLE IF NOT EXISTS, so making another LogDao
 * leaves existing tables as they are.
 */
package com.TelbeVel.SecurityActivity.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The info pages and scan reports tables. The constructor creates the tables that the schema
 * resource (res/xml/base.xml) lists, if they are not there yet.
 */
public class LogDao {
    private static final String TABLE_INFO = "info";
    private static final String TABLE_REPORT = "report";

    /**
     * Closed by close(), which ends its use for every method here.
     */
    private SqlExecutor executor;

    public LogDao(Context context, int xmlResId, SqlExecutor executor) {
        this.executor = executor;
        SQLiteDatabase db = executor.getWritableDatabase();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            StringBuilder sql = null;
            // Walks the parser event by event: a table start opens a statement, each column
            // appends to it, and the table end runs it.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("table")) {
                    sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + parser.getAttributeValue(null, "name") + " (");
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("column")) {
                    // The separator goes in only after the first column. Table info with columns
                    // infokey TEXT and infoid TEXT builds CREATE TABLE IF NOT EXISTS info (infokey
                    // TEXT, infoid TEXT).
                    if (sql.charAt(sql.length() - 1) != '(') sql.append(", ");
                    sql.append(parser.getAttributeValue(null, "name")).append(' ').append(parser.getAttributeValue(null, "type"));
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("table")) {
                    // An existing table is left unchanged, so columns added to the schema later do
                    // not reach it.
                    db.execSQL(sql.append(')').toString());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot read the database schema", e);
        } finally {
            // Runs in every case, including when a parse error is rethrown as
            // IllegalStateException.
            parser.close();
        }
    }

    /**
     * Stores one info page. Returns true when the row is written.
     */
    public boolean insertContent(String infoKey, String infoId, String infoVersion, String flag, String infoContent) {
        ContentValues values = new ContentValues();
        values.put("infokey", infoKey);
        values.put("infoid", infoId);
        values.put("infoversion", infoVersion);
        values.put("flag", flag);
        values.put("infocontent", infoContent);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, hence the comparison.
        return executor.getWritableDatabase().insert(TABLE_INFO, null, values) != -1;
    }

    /**
     * Stores one scan report. Returns true when the row is written.
     */
    public boolean insertReport(String uuid, String scannerUuid, String text, String appCode, String apiCode,
            String date, String time) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("scanneruuid", scannerUuid);
        values.put("text", text);
        values.put("appcode", appCode);
        values.put("apicode", apiCode);
        values.put("date", date);
        values.put("time", time);
        return executor.getWritableDatabase().insert(TABLE_REPORT, null, values) != -1;
    }

    /**
     * The info rows stored for that InfoId, oldest first.
     */
    public List<Record> queryByInfoId(String infoId) {
        List<Record> records = new ArrayList<Record>();
        // Ordering by rowid gives insertion order; the table's column names become the map keys.
        Cursor cursor = executor.getReadableDatabase().query(TABLE_INFO, null, "infoid = ?",
                new String[]{infoId}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column is read as text; a NULL stays null in the map.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                records.add(new Record(row));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public void close() {
        executor.close();
    }
}
