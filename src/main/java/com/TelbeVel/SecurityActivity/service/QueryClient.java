/*
 * Reads locally stored records by info id through a LogDao built on its own SqlExecutor, after the
 * SettingsStore constructor has run.
 */
package com.TelbeVel.SecurityActivity.service;

import android.content.Context;

import com.TelbeVel.SecurityActivity.R;
import com.TelbeVel.SecurityActivity.data.db.LogDao;
import com.TelbeVel.SecurityActivity.data.db.Record;
import com.TelbeVel.SecurityActivity.data.db.SqlExecutor;

import java.util.List;

public class QueryClient extends SettingsStore {	
	private SqlExecutor sqlExecutor;
	private LogDao dataSource = null;
	
	public QueryClient(Context context) {
		super(context);
		sqlExecutor = new SqlExecutor(context);  
		dataSource = new LogDao(context, R.xml.base, sqlExecutor);
	}
	
	/**
	 * Returns the LogDao result unchanged and leaves the DAO open.
	 */
	public List<Record> queryByInfoId(String infoId){
		return dataSource.queryByInfoId(infoId);
	}
	
}
