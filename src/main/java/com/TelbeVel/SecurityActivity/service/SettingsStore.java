/*
 * Creates a SqlExecutor from the given context and builds a LogDao over it, keeping only the
 * executor; each service subclass runs this first.
 */
package com.TelbeVel.SecurityActivity.service;

import android.content.Context;

import com.TelbeVel.SecurityActivity.R;
import com.TelbeVel.SecurityActivity.data.db.LogDao;
import com.TelbeVel.SecurityActivity.data.db.SqlExecutor;

public class SettingsStore {
	
	private SqlExecutor storage;
	
	public SettingsStore(Context context) {
		storage = new SqlExecutor(context);  
		new LogDao(context, R.xml.base, storage);
	}
	
}
