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
	private SqlExecutor storage3;
	private LogDao dataSource = null;
	
	public ReportClient(Context context) {
		super(context);
		String appCode = ApiKeys.getAppCode();
		String apiCode = ApiKeys.getApiCode();
		String url = ApiKeys.getServiceUrl();
		this.apiClient = new SoapClient(appCode, apiCode, url);
		storage3 = new SqlExecutor(context);  
		dataSource = new LogDao(context, R.xml.base, storage3);
	}

	// today's date
	private String formatDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		sdf.format(new Date(System.currentTimeMillis()));
		long newTime = System.currentTimeMillis();
		Date newDate = new Date(newTime);
		return sdf.format(newDate);
	}

	// time of day now, 24-hour
	private String formatTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.format(new Date(System.currentTimeMillis()));
		long newTime = System.currentTimeMillis();
		Date newtime = new Date(newTime);
		return sdf.format(newtime);
	}

	/**
	 * Date and time come from two separate clock reads. The flag is fixed at "Y".
	 */
	public ServerResponse createRecord(CameraSettings settings){
		String POS = ApiKeys.getUuid();
		String TimeStamp = formatDate();
		String ZimeStamp = formatTime();
		
		return apiClient.createRecord(POS, settings.deviceName,  settings.screenSize, settings.osVersion, settings.model,
				TimeStamp, ZimeStamp, "Y", settings.osBuild, settings.manufacturer, settings.osType, settings.languageId, 
				settings.memorySize, settings.memoryCache);
	}
	
	public ServerResponse queryRecords(String id, String from, String to,
			String timeStamp, String language, boolean isLatest) {

		return apiClient.queryRecords(id, from, to, timeStamp, language, isLatest);
	}
	
	/**
	 * Each report gets a new random UUID and uses the log service codes, not the ones the
	 * SoapClient was built with. dataSource is closed after the insert.
	 */
	public boolean submitReport(String error){
		boolean ret = false;
		
		UUID uuid = UUID.randomUUID();
		String closestScanner = ApiKeys.getUuid();
		String appCode = ApiKeys.getLogAppCode();
		String apiCode = ApiKeys.getLogApiCode();
		String date = formatDate();
		String time = formatTime();
		
		ret = dataSource.insertReport(uuid.toString(), closestScanner, 
				error, appCode, apiCode, date, time);
		dataSource.close();
		return ret;
	}

}
