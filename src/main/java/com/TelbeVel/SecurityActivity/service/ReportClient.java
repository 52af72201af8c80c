/*
 * Sends device details and record queries to the SOAP service, and stores error reports locally.
 * Remote calls go through a SoapClient built from the ApiKeys app code, api code and URL. Reports
 * go through a LogDao on its own SqlExecutor. createRecord and submitReport stamp their data with
 * the current date and time from formatDate and formatTime.
 */
package com.TelbeVel.SecurityActivity.service;

import android.content.Context;

import com.TelbeVel.SecurityActivity.R;
import com.TelbeVel.SecurityActivity.data.db.LogDao;
import com.TelbeVel.SecurityActivity.data.db.SqlExecutor;
import com.TelbeVel.SecurityActivity.data.entity.CameraSettings;
import com.TelbeVel.SecurityActivity.core.PrefsHelper.ApiKeys;
import com.TelbeVel.SecurityActivity.remote.common.ServerResponse;
import com.TelbeVel.SecurityActivity.soap.SoapClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ReportClient extends SettingsStore {
	private SoapClient apiClient;
	private SqlExecutor sqlExecutor;
	private LogDao dataSource = null;
	
	public ReportClient(Context context) {
		super(context);
		String appCode = ApiKeys.getAppCode();
		String apiCode = ApiKeys.getApiCode();
		String url = ApiKeys.getServiceUrl();
		this.apiClient = new SoapClient(appCode, apiCode, url);
		sqlExecutor = new SqlExecutor(context);  
		dataSource = new LogDao(context, R.xml.base, sqlExecutor);
	}

	// today's date
	private String formatDate() {
		// The pattern gives a zero-padded year, month and day separated by slashes, in the default
		// locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		sdf.format(new Date(System.currentTimeMillis()));
		return sdf.format(new Date(System.currentTimeMillis()));
	}

	// time of day now, 24-hour
	private String formatTime() {
		// HH is the 0-23 hour, so 9:05:03 pm becomes "21:05:03".
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.format(new Date(System.currentTimeMillis()));
		return sdf.format(new Date(System.currentTimeMillis()));
	}

	public ServerResponse createRecord(CameraSettings settings){
		String uuid = ApiKeys.getUuid();
		String date = formatDate();
		String time = formatTime();
		
		// The device uuid comes from ApiKeys, not from settings; the fixed "Y" flag sits between
		// the time and the OS build.
		return apiClient.createRecord(uuid, settings.deviceName,  settings.screenSize, settings.osVersion, settings.model,
				date, time, "Y", settings.osBuild, settings.manufacturer, settings.osType, settings.languageId, 
				settings.memorySize, settings.memoryCache);
	}
	
	public ServerResponse queryRecords(String labelText, String uuid, String latitude,
			String longitude, String serviceType, boolean scanned) {

		return apiClient.queryRecords(labelText, uuid, latitude, longitude, serviceType, scanned);
	}
	
	public boolean submitReport(String error){
		// A fresh random id for each report, separate from the device uuid held in scannerUuid.
		UUID uuid = UUID.randomUUID();
		String scannerUuid = ApiKeys.getUuid();
		// Reports carry the log app and api codes, not the codes the SOAP client was built with.
		String appCode = ApiKeys.getLogAppCode();
		String apiCode = ApiKeys.getLogApiCode();
		String date = formatDate();
		String time = formatTime();
		
		boolean ret = dataSource.insertReport(uuid.toString(), scannerUuid, 
				error, appCode, apiCode, date, time);
		// The DAO is closed after each insert, and the insert's result is returned.
		dataSource.close();
		return ret;
	}

}
