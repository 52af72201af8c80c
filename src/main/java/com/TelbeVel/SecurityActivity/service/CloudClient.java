/*
 * Combines a SOAP client for remote content queries with a LogDao for local storage. The
 * constructor first runs SettingsStore, then builds SoapClient from the ApiKeys app code, api code
 * and service URL, then a LogDao over its own SqlExecutor. The fetch methods pass straight through
 * to SoapClient and return its ServerResponse unchanged.
 */
package com.TelbeVel.SecurityActivity.service;

import android.content.Context;

import com.TelbeVel.SecurityActivity.R;
import com.TelbeVel.SecurityActivity.data.db.LogDao;
import com.TelbeVel.SecurityActivity.data.db.SqlExecutor;
import com.TelbeVel.SecurityActivity.data.entity.ContentInfo;
import com.TelbeVel.SecurityActivity.core.PrefsHelper.ApiKeys;
import com.TelbeVel.SecurityActivity.remote.common.ServerResponse;
import com.TelbeVel.SecurityActivity.soap.SoapClient;

/**
 * Service ids and the URL are read once, when the object is built. sqlExecutor is a separate
 * SqlExecutor from the one in SettingsStore.
 */
public class CloudClient extends SettingsStore {	
	private SoapClient apiClient; 
	private SqlExecutor sqlExecutor;
	private LogDao dataSource = null;
	
	public CloudClient(Context context) {
		super(context);
		String appCode = ApiKeys.getAppCode();
		String apiCode = ApiKeys.getApiCode();
		String url = ApiKeys.getServiceUrl();
		this.apiClient = new SoapClient(appCode, apiCode, url);
		sqlExecutor = new SqlExecutor(context);  
		dataSource = new LogDao(context, R.xml.base, sqlExecutor);
	}
	
	public ServerResponse fetchDefault(){
		return apiClient.fetchDefault();
	}
	
	public ServerResponse fetchById(String id){
		return apiClient.fetchById(id);
	}
	
	public ServerResponse fetchByKeys(String uuid, String serviceType, String appVersion){
		return apiClient.fetchByKeys(uuid, serviceType, appVersion);
	}
	
	public boolean saveRecord(ContentInfo record){
		// Stores the record with the fixed flag "Y" and closes the DAO right after, returning
		// insertContent's result.
		boolean ret = dataSource.insertContent(record.infoKey, record.infoId, record.infoVersion,  "Y", record.infoContent);
		dataSource.close();
		return ret;
	}
	
	public ServerResponse fetchLatest(){
		return apiClient.fetchLatest();
	}
	
	
	public ServerResponse fetchAll(){
		return apiClient.fetchAll();
	}
	
}
