/*
 * Supplies the database named by AppGlobals.DATABASE_NAME at AppGlobals.databaseVersion. Both
 * hooks are empty, so neither a first open nor a raised version changes any table by itself.
 */
package com.TelbeVel.SecurityActivity.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.TelbeVel.SecurityActivity.model.AppGlobals;

/**
 * Opens the app's database. The tables are made by LogDao from res/xml/base.xml.
 */
public class SqlExecutor extends SQLiteOpenHelper {

    public SqlExecutor(Context context) {
        super(context, AppGlobals.DATABASE_NAME, null, AppGlobals.databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
