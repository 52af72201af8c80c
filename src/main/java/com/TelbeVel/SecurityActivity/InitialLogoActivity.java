/*
 * Runs the app's startup screen: it asks for privacy consent, then camera and location
 * permissions, requests one location fix, and starts a background load. A device whose registered
 * flag is "Y" and whose 14-character uuid is stored takes the incremental sync in syncWithServer;
 * any other device takes the full first-time download in loadRemoteData. Both paths write camera
 * parameters and server settings into the shared AppGlobals config and save content records, then
 * proceedToNext picks an update dialog, a server notice, or a delayed jump to the guide or touch
 * screen. Worker-thread failures travel through postMessage to MessageHandler on the main thread,
 * which shows a retry dialog the first time and an error dialog after that.
 */
package com.TelbeVel.SecurityActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.TelbeVel.SecurityActivity.data.entity.CameraSettings;
import com.TelbeVel.SecurityActivity.data.entity.ContentInfo;
import com.TelbeVel.SecurityActivity.core.PrefsHelper.ApiKeys;
import com.TelbeVel.SecurityActivity.core.PrefsHelper.DeviceInfo;
import com.TelbeVel.SecurityActivity.remote.common.ServerResponse;
import com.TelbeVel.SecurityActivity.hardware.camera.CameraProvider;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;
import com.TelbeVel.SecurityActivity.model.XmlParser;
import com.TelbeVel.SecurityActivity.service.CloudClient;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InitialLogoActivity extends Activity {

	/**
	 * Parsed at fixed positions in scheduleNextScreen: characters 10-11 give the guide major and
	 * 13-14 the guide minor, so "XX.XXXXXX.02.01" yields major 2 and minor 1. The 15-character
	 * layout must be kept.
	 */
	public static String APP_VERSION = "XX.XXXXXX.02.01";
	/**
	 * Created on the main thread, so the runnables posted here from the download thread and the
	 * delayed screen changes all run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Null until the first load. An AsyncTask can execute only once, so createLoadTask builds a
	 * fresh one before every execute. postMessage and MessageHandler use it to dismiss the loading
	 * dialog.
	 */
	private LoadTask loadTask = null;
	
	/**
	 * Read by doInBackground to choose the work: Initial runs the full download, UploadDevice runs
	 * the sync, and Init does nothing.
	 */
	private LoadPhase loadPhase = LoadPhase.Init;
	private ProgressDialog loadingDialog = null;
	/**
	 * Read in onPreExecute, so it must be assigned before loadTask.execute() is called.
	 */
	private String loadingMessage = "";
	
	private ImageView logoImage;
	
	private CloudClient remoteRepository;
	
	private Context context;
	private DeviceInfo deviceInfo;
	private TextView versionText;
	
	/**
	 * Set at the start of each load path, then recomputed from the stored guide version in
	 * scheduleNextScreen before it picks the next screen.
	 */
	private Boolean needsGuide = false;
	
	/**
	 * Assigned in onCreate. checkVersionDiff only compares when it is 15 characters long, and a
	 * first character of "U" enables the shortcut and the update download.
	 */
	private String appVersion = "";
	public LocationReceiver locationListener = new LocationReceiver();
	TextView appNameText;
	@Override
	protected void attachBaseContext(Context newBase) {
		SharedPreferences sp = newBase.getSharedPreferences("language_choice", MODE_PRIVATE);
		int savedLanguageId = sp.getInt("id", 0);
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[savedLanguageId]));
	}
	
	/**
	 * Posted by scheduleNextScreen when the guide must be shown: it sets the guide flag to "N",
	 * opens AboutActivity and closes this screen.
	 */
	private Runnable aboutRunnable = new Runnable() {
		@Override
		public void run() {
			ApiKeys.setGuideFlag("N");
			Intent intent = new Intent();
			intent.setClass(InitialLogoActivity.this,AboutActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * Posted by scheduleNextScreen when no guide is due: it opens TouchActivity and closes this
	 * screen.
	 */
	private Runnable touchRunnable = new Runnable(){
        @Override
        public void run() {
            Intent intent = new Intent();
            intent.setClass(InitialLogoActivity.this, TouchActivity.class);
            startActivity(intent);
            finish();
        }
    };
	
	/**
	 * True for two seconds after a back press on the loading dialog; a second press inside that
	 * window ends the process.
	 */
	boolean backPressed = false;
	/**
	 * Handles back on the loading dialog. The first press shows a toast and opens a 2000 ms
	 * window; a second press inside the window calls System.exit. Returning false leaves the key
	 * unconsumed, but the dialog is created non-cancelable, so back never dismisses it.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (backPressed) System.exit(0);
			        backPressed = true;
			        Toast.makeText(getApplication(), getString(R.string.dialog_processback), Toast.LENGTH_SHORT).show();
			        new Handler().postDelayed(new Runnable() {
			        	@Override
			        	public void run() {
			        		backPressed = false;
			        	}
			        }, 2000);
				}
				break;
			}
			return false;
		}
	};
	
	/**
	 * Sets up the views and shared objects, then fillDeviceInfo replaces the global config with a
	 * fresh CameraSettings that later steps fill in. showPrivacyPolicy comes last because it
	 * starts the consent, permission and load chain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		appVersion = "UA.210730.04.18";
		// For test builds the leading character becomes "T", so every check for "U" fails: no
		// shortcut is added and requestUpdate does nothing.
		if (AppGlobals.isTestVersion) appVersion = "T" + appVersion.substring(1, appVersion.length());

		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.initiallogo_layout);
		
		context = this;
		
		// Used from the LoadTask worker thread for every server request and record save.
		remoteRepository = new CloudClient(context);
		AppGlobals.initialized = true;
		EventLogger.log("hook",context);
		String savedLanguage = context.getResources().getConfiguration().locale.getLanguage();
		String savedCountry  = context.getResources().getConfiguration().locale.getCountry();
		logoImage = findViewById(R.id.imageView1);
		logoImage.setImageResource(R.drawable.initial_show_cn);

		// Built here on the main thread, so its messages are handled on the UI looper. It must
		// exist before any load can call postMessage.
		messageHandler = new MessageHandler();
		versionText = findViewById(R.id.txtAbout3);
		versionText.setText(appVersion);

		TextView systemNameView = findViewById(R.id.system_name);
		appNameText = findViewById(R.id.app_name);
		appNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f);
		appNameText.setText("标盾防伪TagGuard\n(标盾物品实名制)");
		// Stores the preview size from the screen's long and short sides for later camera use.
		updateScreenSize();
		fillDeviceInfo();
		showPrivacyPolicy();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Back on this screen ends the whole process rather than only finishing the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.exit(0);
		}
		return super.onKeyDown(keyCode,event);
	}
	
	/**
	 * Incremented by showWarningDialog. While it is 0, MessageHandler shows a warning with a retry
	 * button; after that, warnings show the error dialog.
	 */
	int warningCount = 0;
	// set when fetchInfoPage has posted a warning, so the sync stops there
	private boolean fetchFailed = false;
	
	/**
	 * Fetches one content page by its id on the worker thread. A null or unsuccessful response
	 * sets fetchFailed, posts a warning and returns null. Otherwise it returns the first parsed
	 * entry, or null for an empty list; that case leaves fetchFailed false, so the sync continues.
	 */
	private ContentInfo fetchInfoPage(String infoId) {
		XmlParser xmlParser = new XmlParser(context);
		ServerResponse resp = remoteRepository.fetchById(infoId);
		if (resp==null) {
			fetchFailed = true;
			postMessage(MessageType.Warning,getString(R.string.a007));
			return null;
		}
		if (!resp.isSuccess()) {
			fetchFailed = true;
			postMessage(MessageType.Warning,getString(R.string.d007));
			Log.e("D0007",resp.getData());
			return null;
		}
		List<ContentInfo> productInfo = new ArrayList<ContentInfo>();
		List<ContentInfo> contentInfos = xmlParser.parseInfoList(resp.getData());
		return (contentInfos.size()==0)?null : contentInfos.get(0);
	}
	
	
	/**
	 * Asks the location manager for a single fresh fix, with the callback on the main looper. The
	 * result arrives later in LocationReceiver, so the load may start before any coordinates are
	 * stored.
	 */
	private void requestLocation(Context context) {
		TencentLocationManager locationManager = TencentLocationManager.getInstance(context);
		locationManager.requestSingleFreshLocation(null,locationListener, Looper.getMainLooper());
	}
	
	/**
	 * Stay 0 until a fix arrives and are set back to 0 when a null location is handled.
	 */
	double latitude = 0;
	double longitude = 0;
	
	/**
	 * Called from the worker thread. It dismisses the loading dialog, then sends the type's
	 * ordinal as what and the text as obj. MessageHandler turns the ordinal back into a
	 * MessageType with values().
	 */
	private void postMessage(MessageType type,String content) {
		if (loadTask != null) {
			loadTask.onPostExecute(null);
		}
	    Message message = new Message();
	    message.what = type.ordinal();
	    message.obj = content; 
	    messageHandler.sendMessage(message);
	}
	
	private void handleLocation(TencentLocation location) {
		if (location != null) {
			// Rounds to four decimals. Locale.US keeps a dot as the decimal separator so
			// parseDouble accepts the text; for example 25.033964 formats as "25.0340" and becomes
			// 25.034.
			latitude = Double.parseDouble(String.format(Locale.US, "%.4f",location.getLatitude()));
			longitude = Double.parseDouble(String.format(Locale.US, "%.4f",location.getLongitude()));
		}
		else {
			longitude = 0;
			latitude = 0;
		}
		// Stored as strings such as "25.034", or "0.0" when there is no fix. The error-report
		// email reads these values back.
		ApiKeys.setLatitude(""+latitude);
		ApiKeys.setLongitude(""+longitude);
		Log.e("tencent",latitude + ", " + longitude);
	}

	/**
	 * Runs on the download thread. On Android N and later the APK is shared through a FileProvider
	 * content URI with a read grant. On O and later, if the app may not request installs, the
	 * unknown-sources settings screen opens and the activity finishes without installing. Older
	 * versions use a file URI. This screen finishes in every case.
	 */
	private void installApk(File apkFile) {
		Intent install = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri contentUri = FileProvider.getUriForFile(this,"com.TelbeVel.SecurityActivity.fileprovider",apkFile);
			install = new Intent(Intent.ACTION_VIEW);
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			install.setDataAndType(contentUri,"application/vnd.android.package-archive");
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (!getPackageManager().canRequestPackageInstalls()) {
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
					return;
				}
			}
		}
		else {
			install = new Intent(Intent.ACTION_VIEW);
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		}
		startActivity(install);
		finish();
	}

	/**
	 * Shows the server HTML from htmlContent in a transparent WebView. The "don't remind" checkbox
	 * appears only when force is false, and its state is stored as "isvdcheck", which
	 * checkVersionDiff reads to skip minor prompts. "Later" continues to the notice or the next
	 * screen; "Update now" goes to requestUpdate.
	 */
	private void showVersionDialog(boolean force) {
		View LayoutView = LayoutInflater.from(context).inflate(R.layout.dialog_initial_layout, null);
		Builder builder;

		builder = new Builder(context, R.style.dialog_style);
		builder.setView(LayoutView);
		WebView webview = LayoutView.findViewById(R.id.initwebview);
// 	    啟用支援javascript
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.getBackground().setAlpha(0);
		webview.getSettings().setJavaScriptEnabled(true);
        webview.requestFocus();
        //取得從伺服器上取得的html字串
        webview.loadDataWithBaseURL("about:blank",htmlContent, "text/html", "UTF-8", null);
        // In forced mode the checkbox keeps its layout visibility and gets no listener, so
        // "isvdcheck" is not changed from here.
        if(!force) {
        	CheckBox chk = LayoutView.findViewById(R.id.initcheckbox);
        	chk.setVisibility(View.VISIBLE);
        	chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ApiKeys.setValue("isvdcheck",""+isChecked);
				}
			});
        }
		builder.setCancelable(false).setNegativeButton(getString(R.string.dialog_updatelater),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(!showOpenProgramIfNeeded()){
					scheduleNextScreen();
				}
			}
		}).setPositiveButton(getString(R.string.dialog_updatenow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				requestUpdate();
			}
		});
    	builder.create().show();
	}

	/**
	 * Retry repeats startLoading's choice: a registered device with a 14-character uuid syncs, and
	 * any other device reruns the full download, adding the shortcut on "U" builds. The counter
	 * goes up first, so any later warning shows the error dialog instead.
	 */
	private void showWarningDialog(String msg) {
		warningCount++;
		View LayoutView = LayoutInflater.from(context).inflate(R.layout.dialogmsg_layout, null);
		Builder builder;
		builder = new Builder(context);
		builder.setView(LayoutView);
    	TextView lbl = LayoutView.findViewById(R.id.lblmsg);
    	lbl.setText(msg);
		builder.setCancelable(false).setPositiveButton(getString(R.string.dialog_exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		}).setNegativeButton(getString(R.string.dialog_retry),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int id) {
				if (ApiKeys.getRegisteredFlag().equals("Y") && ApiKeys.getUuid().length() == 14) {
					loadPhase = LoadPhase.UploadDevice;
					createLoadTask();
					loadingMessage = getString(R.string.connecting);
					// A new task instance is required because each AsyncTask can execute only
					// once.
					loadTask.execute();
				}
				else {
					if (appVersion.substring(0, 1).equals("U")) {
						addShortcut();
					}
					loadPhase = LoadPhase.Initial;
					createLoadTask();
					loadingMessage = getString(R.string.connecting);
					loadTask.execute();
				}
			}
    	});
    	builder.create().show();
	}
	
	/**
	 * Works out the short and long screen sides whatever the orientation. For example, 2340x1080
	 * and 1080x2340 both call setPreviewSize(2340, 1080), long side first.
	 */
	private void updateScreenSize() {
		//取得螢幕寬高
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int screenWide = (screenWidth > screenHeight) ? screenHeight : screenWidth;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenHeight = (screenWidth > screenHeight) ? screenWidth : screenHeight;
        AppGlobals.setPreviewSize(screenHeight,screenWide);
	} 
	
	/**
	 * Offers three ways out, and each one finishes this screen: exit; open an email app with a
	 * report that holds the uuid, version, stored coordinates, the message and the current time;
	 * or open a web query page for the service type.
	 */
	private void showErrorDialog(String msg) {
		View LayoutView = LayoutInflater.from(context).inflate(R.layout.dialogmsg_layout, null);
		Builder builder;
		builder = new Builder(context);
		builder.setView(LayoutView);
    	TextView lbl = LayoutView.findViewById(R.id.lblmsg);
    	lbl.setText(msg);
		builder.setCancelable(false).setPositiveButton(getString(R.string.dialog_exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		}).setNeutralButton(getString(R.string.dialog_report), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		    	final Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setData(Uri.parse("mailto:app.report@tagguard.example"));  
		    	intent.putExtra(Intent.EXTRA_CC,new String[]{});
		    	intent.putExtra(Intent.EXTRA_SUBJECT,"TagGuard APP Report #(" + ApiKeys.getUuid() + ")");
		    	intent.putExtra(Intent.EXTRA_TEXT,"UUID: "+
						ApiKeys.getUuid() +"\nVersion: " +
						appVersion + "\nLatitude, Longitude: " +
						ApiKeys.getLatitude() + ", " +
						ApiKeys.getLongitude() + "\nMsg: " +
						msg + "\nTime: " +
						new Date().toString());
				startActivity(intent);
				finish();
			}
		}).setNegativeButton(getString(R.string.dialog_webquery), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String serviceType = getString(R.string.sendservicetype);
				// The page name uses the service type resource, with "ZH" changed to "CN".
				if (serviceType.equals("ZH")) serviceType = "CN";
				String uri = "http://tagguard.example/tag/list-" + serviceType + ".html";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(intent);
				finish();
			}
    	});
    	builder.create().show();
	}
	
	private void loadRemoteData() {
		// First-time path, run on the worker thread. The steps run in order: network check,
		// service code, default data saved as init data, camera parameters, the key request parsed
		// into the config, then all content pages. Every failure posts its own warning string and
		// stops; the warning's retry restarts the whole sequence.
		needsGuide = true;
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		boolean connectFlag = (activeNetInfo != null && activeNetInfo.isConnected());
		if (!connectFlag) {
			postMessage(MessageType.Warning,getString(R.string.a001));
			return;
		}

		ApiKeys.setServiceCode("02");
		XmlParser xmlParser = new XmlParser(context);
		ServerResponse resp = remoteRepository.fetchDefault();
		if (resp==null) {
			postMessage(MessageType.Warning,getString(R.string.a002));
			return;
		}
		if (!resp.isSuccess()) {
			postMessage(MessageType.Warning,getString(R.string.d002));
			Log.e("D0002",resp.getData());
			return;
		}
		//開始蒐集
		ApiKeys.setInitData(resp.getData());
		// Camera parameters go into the shared config before the key request. Its XML reply is
		// then parsed into that same config object and stored back.
		readCameraParams();
		resp = remoteRepository.fetchByKeys(ApiKeys.getUuid(),getString(R.string.sendservicetype),appVersion);
		if (resp==null) {
			postMessage(MessageType.Warning,getString(R.string.a003));
			return;
		}
		if (!resp.isSuccess()) {
			postMessage(MessageType.Warning,getString(R.string.d003));
			Log.e("D0003",resp.getData());
			return;
		}
		String xmlSettings = resp.getData();
		CameraSettings settings = AppGlobals.getConfig();
		xmlParser.parseCameraSettings(xmlSettings,settings);
		AppGlobals.setConfig(settings);
		
		resp = remoteRepository.fetchAll();
		if (resp==null) {
			postMessage(MessageType.Warning,getString(R.string.a004));
			return;
		}
		if (!resp.isSuccess()) {
			postMessage(MessageType.Warning,getString(R.string.d004));
			Log.e("D0004",resp.getData());
			return;
		}
		List<ContentInfo> productInfo = new ArrayList<ContentInfo>();
		List<ContentInfo> contentInfos = xmlParser.parseInfoList(resp.getData());
		
		// The version stored per id (1 to 15) is what syncWithServer later compares against the
		// server's list. Pages with other ids are saved but get no stored version.
		for (ContentInfo contentInfo : contentInfos) {
			switch(contentInfo.infoId) {
			case "1":
				ApiKeys.setUpdateTime1(contentInfo.infoVersion);
				break;
			case "2":
				ApiKeys.setUpdateTime2(contentInfo.infoVersion);
				break;
			case "3":
				ApiKeys.setUpdateTime3(contentInfo.infoVersion);
				break;
			case "4":
				ApiKeys.setUpdateTime4(contentInfo.infoVersion);
				break;
			case "5":
				ApiKeys.setUpdateTime5(contentInfo.infoVersion);
				break;
			case "6":
				ApiKeys.setUpdateTime6(contentInfo.infoVersion);
				break;
			case "7":
				ApiKeys.setUpdateTime7(contentInfo.infoVersion);
				break;
			case "8":
				ApiKeys.setUpdateTime8(contentInfo.infoVersion);
				break;
			case "9":
				ApiKeys.setUpdateTime9(contentInfo.infoVersion);
				break;
			case "10":
				ApiKeys.setUpdateTime10(contentInfo.infoVersion);
				break;
			case "11":
				ApiKeys.setUpdateTime11(contentInfo.infoVersion);
				break;
			case "12":
				ApiKeys.setUpdateTime12(contentInfo.infoVersion);
				break;
			case "13":
				ApiKeys.setUpdateTime13(contentInfo.infoVersion);
				break;
			case "14":
				ApiKeys.setUpdateTime14(contentInfo.infoVersion);
				break;
			case "15":
				ApiKeys.setUpdateTime15(contentInfo.infoVersion);
				break;
			}
			// A failed save stops the loop at once; records saved before it stay saved, and the
			// warning's retry starts over.
			boolean ok = remoteRepository.saveRecord(contentInfo);
			if (!ok) {
				postMessage(MessageType.Warning,getString(R.string.a005));
				return;
			}
		}
		// Requests a collection after the bulk save, then moves on to the update, notice or
		// next-screen decision.
		collectGarbage();
		proceedToNext();
	}

	/**
	 * Resets the counter and builds a horizontal progress dialog, then downloads on a new thread.
	 * The content length (-1 when the server gives none) is posted to set the dialog's maximum.
	 * The body is written in 1024-byte chunks to the app's external files directory, with a
	 * progress post after each chunk. On success installApk runs.
	 */
	private void downloadApk(final String url) {
		downloadedBytes = 0;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection urlC ;
					urlC = (HttpURLConnection) new URL(url).openConnection();
					urlC.setRequestMethod("GET");
					urlC.setConnectTimeout(30*1000);
					totalBytes = urlC.getContentLength();
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.setMax(totalBytes);
							progressDialog.show();
						}
					});
					File file = null;
					if (urlC.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = urlC.getInputStream();
						if (is != null) {
							file = createApkFile(url);
							FileOutputStream fileOutputStream = new FileOutputStream(file);
							byte[] buf = new byte[1024];
							int bytesRead = -1;
							while ((bytesRead = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, bytesRead);
								downloadedBytes += bytesRead;
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog.setProgress(downloadedBytes);
									}
								});
							}
							fileOutputStream.close();
							fileOutputStream.flush();
						}
						is.close();
					}
					// file is still null when the response code is not 200 or no stream was
					// returned. Throwing here sends that case to the IOException branch, which
					// dismisses the progress dialog and shows a warning.
					if (file == null) throw new IOException("download answered " + urlC.getResponseCode());
					installApk(file);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					progressDialog.dismiss();
					postMessage(MessageType.Warning,getString(R.string.a007));
				}
			}
		}).start();
	}

	/**
	 * Places the file in an app-specific external files directory. The name keeps the leading
	 * slash from getFileName, and File joins it onto the directory path.
	 */
	private File createApkFile(String url) {
		String path = getExternalFilesDir("TagGuard") + File.separator;
		File file = new File(path, getFileName(url));
		return file;
	}

	//是否要打開程式提示
	private void showOpenProgramDialog() {
		// The notice is server HTML. Ticking the checkbox stores "isopcheck" as true, so
		// showOpenProgramIfNeeded skips the same notice on later starts; OK continues to the next
		// screen.
		View LayoutView = LayoutInflater.from(context).inflate(R.layout.dialog_initial_layout, null);
		Builder builder;
		builder = new Builder(context, R.style.dialog_style);
		builder.setView(LayoutView);
		WebView webview = LayoutView.findViewById(R.id.initwebview);
// 	    啟用支援javascript
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.getBackground().setAlpha(0);
		webview.getSettings().setJavaScriptEnabled(true);
        webview.requestFocus();
        //取得從伺服器上取得的html字串
        webview.loadDataWithBaseURL("about:blank",htmlContent, "text/html", "UTF-8", null);

		CheckBox chk = LayoutView.findViewById(R.id.initcheckbox);
		chk.setVisibility(View.VISIBLE);
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ApiKeys.setValue("isopcheck",""+isChecked);
			}
		});
		builder.setCancelable(false).setPositiveButton(getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				scheduleNextScreen();
			}
		});
    	builder.create().show();
	}

	private String getFileName(String url) {
		return url.substring(url.lastIndexOf("/"), url.length());
	}

	/**
	 * Written by the download thread and read by runnables posted to the UI handler.
	 */
	int downloadedBytes;
	int totalBytes;
	ProgressDialog progressDialog;

	/**
	 * Priority order: an update dialog first, then the server notice, then the delayed screen
	 * change. Both dialogs continue to the next screen from their own buttons, so only this
	 * fallthrough schedules it directly.
	 */
	private void proceedToNext() {
		if (!checkVersionDiff() && !showOpenProgramIfNeeded()) {
			scheduleNextScreen();
		}
	}

	private void requestUpdate() {
		// Only "U" builds download; for any other build this call does nothing. Without storage
		// permission, an explanation dialog first requests it with code 102, and
		// onRequestPermissionsResult resumes from there.
		if (appVersion.substring(0, 1).equals("U")) {
			if (!hasStoragePermission()) {
				Builder builder;
				builder = new Builder(context);
				builder.setMessage("欢迎使用\n⚠⚠⚠ 请给TagGuard以下权限：\n\n1. TagGuard更新需要【储存权限】下载APK。")
						.setCancelable(false)
						.setNegativeButton(getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								requestStoragePermission();
							}
						});
				builder.create().show();
			} else {
				downloadApk(getString(R.string.official_website_uri_apk));
			}
		}
	}
	private Handler messageHandler;

	/**
	 * 联网更新检测
	 */
	private void syncWithServer() {
		// Incremental path for registered devices, run on the worker thread. After the network
		// check, camera parameters and the key request, it fetches a list of page versions
		// separated by "|". Position i (1-based) is compared with stored update time i. Only pages
		// that differ are fetched again, saved, and given the new stored version.
		needsGuide = false;
		XmlParser xmlParser = new XmlParser(context);
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		boolean connectFlag = (activeNetInfo != null && activeNetInfo.isConnected());
		if (!connectFlag) {
			postMessage(MessageType.Warning,getString(R.string.a001));
			return;
		}
		ServerResponse resp;
		//開始蒐集
		readCameraParams();
		resp = remoteRepository.fetchByKeys(ApiKeys.getUuid(),getString(R.string.sendservicetype),appVersion);
		if (resp==null) {
			postMessage(MessageType.Warning,getString(R.string.a003));
			return;
		}
		if (!resp.isSuccess()) {
			postMessage(MessageType.Warning,getString(R.string.d003));
			Log.e("D0002",resp.getData());
			return;
		}
		String xmlSettings = resp.getData();
		CameraSettings settings = AppGlobals.getConfig();
		xmlParser.parseCameraSettings(xmlSettings,settings);
		AppGlobals.setConfig(settings);
		
		resp = remoteRepository.fetchLatest();
		if (resp==null) {
			postMessage(MessageType.Warning,getString(R.string.a006));
			return;
		}
		if (!resp.isSuccess()) {
			postMessage(MessageType.Warning,getString(R.string.d006));
			Log.e("D0006",resp.getData());
			return;
		}
		
		// The pipe is escaped because split takes a regex, where "|" is alternation. Trailing
		// empty entries are dropped, so "a|b|" gives two positions.
		String[] latestTimestamp = resp.getData().split("\\|");
		boolean ok = true;
		// Reset so that a failure from an earlier run cannot stop this one.
		fetchFailed = false;
		// Example: reply "v1|v9|v3" with stored times v1, v2, v3 refetches only page "2".
		// Positions above 15 fall to default and are skipped.
		for (int i=1;i<=latestTimestamp.length;i++) {
			switch(i) {
			case 1:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime1())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					// If the page comes back null, the stored version is left unchanged, so the
					// same page is fetched again on the next sync.
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime1(latestTimestamp[i-1]);
					}
				}
				break;
			case 2:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime2())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime2(latestTimestamp[i-1]);
					}
				}
				break;
			case 3:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime3())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime3(latestTimestamp[i-1]);
					}
				}
				break;
			case 4:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime4())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime4(latestTimestamp[i-1]);
					}
				}
				break;
			case 5:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime5())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime5(latestTimestamp[i-1]);
					}
				}
				break;
			case 6:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime6())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime6(latestTimestamp[i-1]);
					}
				}
				break;
			case 7:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime7())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime7(latestTimestamp[i-1]);
					}
				}
				break;
			case 8:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime8())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime8(latestTimestamp[i-1]);
					}
				}
				break;
			case 9:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime9())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime9(latestTimestamp[i-1]);
					}
				}
				break;
			case 10:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime10())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime10(latestTimestamp[i-1]);
					}
				}
				break;
			case 11:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime11())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime11(latestTimestamp[i-1]);
					}
				}
				break;
			case 12:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime12())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime12(latestTimestamp[i-1]);
					}
				}
				break;
			case 13:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime13())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime13(latestTimestamp[i-1]);
					}
				}
				break;
			case 14:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime14())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime14(latestTimestamp[i-1]);
					}
				}
				break;
			case 15:
				if (!latestTimestamp[i-1].equals(ApiKeys.getUpdateTime15())) {
					ContentInfo cInfo = fetchInfoPage(Integer.toString(i));
					if (cInfo!=null) {
						ok = remoteRepository.saveRecord(cInfo);
						ApiKeys.setUpdateTime15(latestTimestamp[i-1]);
					}
				}
				break;
			default:
				break;
			}
			// ok holds the result of the latest save; if it failed, the sync stops and reports it.
			if (!ok) {
				postMessage(MessageType.Warning,getString(R.string.a005));
				return;
			}
			// fetchInfoPage has already posted its own warning, so the sync returns here without
			// posting another.
			if (fetchFailed) {
				return;
			}
		}
		proceedToNext();
	}

	private void addShortcut() {
		// Broadcasts the legacy launcher install-shortcut intent pointing back at this activity,
		// with "duplicate" set to false. It runs each time the full-download path starts on a "U"
		// build.
		Intent shortcutIntent = new Intent(getApplicationContext(), InitialLogoActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		Intent intentShortcut = new Intent();
		intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(),
				R.mipmap.ic_launcher);
		intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		intentShortcut.putExtra("duplicate", false);
		intentShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(intentShortcut);
	}

	//啟動下一個畫面
	private void scheduleNextScreen() {
		// Compares the guide version built into APP_VERSION with the stored "newguideversion". A
		// missing or too-short stored value throws and counts as 0.0, so the guide is shown. For
		// example, stored 2.0 against built-in 2.1 sets needsGuide; stored 2.1 does not. The
		// matching runnable is removed before it is posted again, so repeated calls still give one
		// transition, one second later.
		int guideMajor = Integer.parseInt(APP_VERSION.substring(10,12));
		int guideMinor = Integer.parseInt(APP_VERSION.substring(13,15));
		int seenGuideMajor = 0, seenGuideMinor = 0;

		try {
			seenGuideMajor = Integer.parseInt(ApiKeys.getValue("newguideversion").substring(10,12));
			seenGuideMinor = Integer.parseInt(ApiKeys.getValue("newguideversion").substring(13,15));
		} catch(Exception ex) {
		    seenGuideMajor = 0;
		    seenGuideMinor = 0;		
		}

		needsGuide =  (seenGuideMajor < guideMajor || (seenGuideMajor == guideMajor && seenGuideMinor < guideMinor));
		long startMs = System.currentTimeMillis();
		if (needsGuide) {
			handler.removeCallbacks(aboutRunnable);
			handler.postDelayed(aboutRunnable, 1000);
		} else{
			handler.removeCallbacks(touchRunnable);
			handler.postDelayed(touchRunnable, 1000);
		}
	}

	private boolean showOpenProgramIfNeeded() {
		// Returns true when it has posted the notice dialog, so the caller must not schedule the
		// next screen itself.
		String serverHtml = AppGlobals.getConfig().generalHtmlEdit;
		if (!serverHtml.equals("")) {
			// Compares with all whitespace removed, so reformatted but otherwise identical HTML
			// keeps the user's earlier "don't show again" choice. Changed HTML resets that choice.
			if(ApiKeys.getValue("generalhtml").replaceAll("\\s+","").equals(serverHtml.replaceAll("\\s+",""))){
				//htmlContent equal do nothing
			}else{
				ApiKeys.setValue("isopcheck","false");
				ApiKeys.setValue("generalhtml",serverHtml);
			}
			if(Boolean.valueOf(ApiKeys.getValue("isopcheck").equals("true"))){
			}else{
				htmlContent = AppGlobals.getConfig().generalHtmlEdit;
				postMessage(MessageType.ShowOpenProgramView,"");
				return true;
			}
		}else{
			// An empty server notice clears both stored values, so a future notice starts out
			// unticked.
			ApiKeys.setValue("isopcheck","false");
			ApiKeys.setValue("generalhtml","");
		}
		return false;
	}

	//比對線上版本，需要時顯示更新提示
	private boolean checkVersionDiff() {
		// Both versions must be 15 characters. Major (characters 10-11) is compared first, then
		// minor (13-14). A lower major with non-empty major HTML posts the forced dialog and
		// resets the minor tracking to "--". A lower minor with the same major, for example 03.05
		// against 03.07, shows the optional dialog unless the user ticked it off for that online
		// minor. Empty HTML returns false.
		if (appVersion.length() == 15 && AppGlobals.getConfig().onlineVersion.length() == 15) {
			int sysMajor = Integer.parseInt(appVersion.substring(10,12));
			int sysMinor = Integer.parseInt(appVersion.substring(13,15));
			int onMajor = Integer.parseInt(AppGlobals.getConfig().onlineVersion.substring(10,12));
			int onMinor = Integer.parseInt(AppGlobals.getConfig().onlineVersion.substring(13,15));
			Log.e("sysVer", sysMajor + "." + sysMinor);
			Log.e("onVer", onMajor + "." + onMinor);
			if (sysMajor < onMajor) {
				htmlContent = AppGlobals.getConfig().majorHtmlEdit;
				if (!htmlContent.equals("")) {
					postMessage(MessageType.ShowVersionDiffViewForce,"");
					ApiKeys.setValue("isvdcheck","false");
					ApiKeys.setValue("onminor","--");
					return true;
				}
			} else if (sysMajor == onMajor && sysMinor < onMinor) {
				// A new online minor clears an earlier "don't remind", so each new minor release
				// prompts once again.
				if (!ApiKeys.getValue("onminor").equals(""+onMinor)) {
					ApiKeys.setValue("isvdcheck","false");
					ApiKeys.setValue("onminor",""+onMinor);
				}
				if (!ApiKeys.getValue("isvdcheck").equals("true")) {
					htmlContent = AppGlobals.getConfig().minorHtmlEdit;
					if (!htmlContent.equals("")) {
						postMessage(MessageType.ShowVersionDiffView,"");
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds the missing-permission list and a numbered explanation; location adds both fine and
	 * coarse. Loading starts whether or not anything is granted.
	 */
	private void requestPermissions() {
		ArrayList<String> permissionsNeeded = new ArrayList<String>();
		int index = 0;
		boolean hasCamera = hasCameraPermission();
		String title = "欢迎使用\n⚠⚠⚠ 请给TagGuard以下权限：\n\n";
		if(!hasCamera) {
			permissionsNeeded.add(Manifest.permission.CAMERA);
			index = permissionsNeeded.size();
			title = "欢迎使用\n⚠⚠⚠ 请给TagGuard以下权限：\n\n" + index + ". TagGuard需要【相机权限】来扫描标签二维码。\n\n";
		}
		if(!hasLocationPermission()){
			permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
			index = permissionsNeeded.size();
			title += index + ". TagGuard需要【位置权限】来了解产品标签大致流向，\n若发现有窜货问题会通知企业，以保障消费者远离不安全货源危害。";
			permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if(permissionsNeeded.size()>0) {
			SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
			boolean skip = false;
			try {
				String currentDate = android.text.format.DateFormat.format("yyyy-MM-dd", Calendar.getInstance().getTime()).toString();
				Date nowDate = formatDate.parse(currentDate);
				Date lastAskDate = formatDate.parse(ApiKeys.getValue("askPermissionDate"));
				// Whole days since the last request, which onRequestPermissionsResult stores for
				// code 101. Asked on day 10 and now day 12 gives 2, so the prompt is skipped; day
				// 13 gives 3, so it is shown. A missing or unparseable stored date throws and
				// leaves skip false.
				int day = (int) ((nowDate.getTime() - lastAskDate.getTime()) / (24 * 60 * 60 * 1000));
				if(day <= 2) {
					skip = true;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			if(skip){// 2天內不用讓使用者重復允許，直接過
				startLoading();
			}else{
				final String[] permissionsToRequest = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
				Builder builder;
				builder = new Builder(context);
				builder.setMessage(title)
						.setCancelable(false)
						.setNegativeButton(getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ActivityCompat.requestPermissions(InitialLogoActivity.this,
										permissionsToRequest, 101);
							}
						});
				builder.create().show();
			}
		}else {
			startLoading();
		}
	}	

	private void showPrivacyPolicy() {
		// Until "privacyAllow" is "Y", a consent dialog is shown. Accepting stores "Y" and moves
		// on to permissions; declining ends the process. After consent, later starts go straight
		// to the permission check.
		if (!ApiKeys.getValue("privacyAllow").equals("Y")) {
			SpannableStringBuilder policyText = new SpannableStringBuilder();
			policyText.append("请你审慎阅读并充分理解《服务协议》与《隐私权政策》条款内容。为了向你提供更好的标签查询服务，我们需要手机的装置信息、位置信息(可选)，以及相机权限来扫描二维码。"
					+ "你可阅读《服务协议》和《隐私权政策》了解详细信息。"
					+ "如你同意，请点击\"同意\"开始接受我们的服务。");
			// 第二次出現的《服务协议》與《隐私权政策》可點擊
			policyText.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// The span offsets are character indexes into the text above; any edit to that
					// text moves them. This span opens PrivacyActivity with showPrivacy false, the
					// next with true, and each leaves this screen.
					AppGlobals.showPrivacy = false;
					Intent intent = new Intent();
					intent.setClass(InitialLogoActivity.this, PrivacyActivity.class);
					startActivity(intent);
					finish();
				}
			}, 85, 89, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			policyText.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					AppGlobals.showPrivacy = true;
					Intent intent = new Intent();
					intent.setClass(InitialLogoActivity.this, PrivacyActivity.class);
					startActivity(intent);
					finish();
				}
			}, 92, 97, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			View LayoutView = LayoutInflater.from(context).inflate(R.layout.dialogmsg_layout, null);
			Builder builder;
			builder = new Builder(context);
			builder.setTitle("服务协议与隐私权政策");
			builder.setView(LayoutView);
			TextView lbl = LayoutView.findViewById(R.id.lblmsg);
			lbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
			lbl.setText(policyText);
			// Without LinkMovementMethod the clickable spans would not respond to taps.
			lbl.setMovementMethod(LinkMovementMethod.getInstance());
			builder.setCancelable(false).setPositiveButton("同意", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ApiKeys.setValue("privacyAllow","Y");
					requestPermissions();
				}
			}).setNeutralButton("暂不使用", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					System.exit(0);
				}
			});
			builder.create().show();
		} else {
			requestPermissions();
		}
	}
	
	//非同步執行任務
	private class LoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs the chosen load on a worker thread after a 50 ms sleep. All UI work from here must
		 * go through postMessage or a handler. Init and unknown phases do nothing.
		 */
		@Override
		protected Void doInBackground(Void... resource) {
			try {
				Thread.sleep(50);
				switch(loadPhase) {
				case Initial:
					loadRemoteData();
					break;
				case UploadDevice:
					syncWithServer();
					break;
				case Init:
					break;
				default:
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Closes the loading dialog. postMessage and MessageHandler also call it directly, so it
		 * can run more than once for one task.
		 */
		@Override
		protected void onPostExecute(final Void unused) {
			loadingDialog.dismiss();
		}
		/**
		 * Runs on the main thread before the work starts: an indeterminate, non-cancelable dialog
		 * showing loadingMessage, with the double-back exit listener attached.
		 */
		@Override
		protected void onPreExecute() {
			//執行前動作 
			loadingDialog = ProgressDialog.show(context, "", loadingMessage, true, false);
			loadingDialog.setOnKeyListener(keyListener);
			loadingDialog.show();
		}
	}

	/**
	 * The ordinal travels as Message.what and is mapped back with values(), so only these
	 * constants can be sent. Init has no case in MessageHandler.
	 */
	public enum MessageType {
		Init,
		Error,
		Warning,
		ShowOpenProgramView,
		ShowVersionDiffView,
		ShowVersionDiffViewForce,
	}
	
	/**
	 * Runs on the main looper and shows the dialog for each message type. Warning picks the retry
	 * dialog while warningCount is 0 and the error dialog after that; Error always uses the retry
	 * dialog. It dismisses the loading dialog after every message.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(MessageType.values()[msg.what]) {
			case ShowOpenProgramView:
				showOpenProgramDialog();
				break;
			case ShowVersionDiffView:
				showVersionDialog(false);
				break;
			case ShowVersionDiffViewForce:
				showVersionDialog(true);
				break;
			case Warning:
				if (warningCount==0) {
					showWarningDialog(msg.obj.toString());
				}
				else {
					showErrorDialog(msg.obj.toString());
				}
				break;
			case Error:
				showWarningDialog(msg.obj.toString());
				break;
			default:
				break;
			}
			if (loadTask != null) {
				loadTask.onPostExecute(null);
			}
		}
	}

	
	/**
	 * Replaces the global config with a new CameraSettings holding device identity and the screen
	 * as width*height, for example "1080*2340". It runs before any load, and later steps add
	 * camera and server values to this same object.
	 */
	@SuppressLint("NewApi")
	private void fillDeviceInfo() {
		deviceInfo = new DeviceInfo();
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
		CameraSettings settings = new CameraSettings();
		settings.deviceName = deviceInfo.brand + "_" + deviceInfo.osVersion;
		settings.model = deviceInfo.model;
		settings.screenSize = screenWidth+"*"+screenHeight;
		settings.osVersion = deviceInfo.osVersion;
		settings.osBuild = deviceInfo.osBuild;
		settings.manufacturer = deviceInfo.manufacturer;
		settings.osType = "Android";
		settings.languageId = "00";
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		long memorySize = memoryInfo.availMem / (1024 * 1024);
		settings.memorySize = "";
		settings.memoryCache = "";
		AppGlobals.setConfig(settings);
	}
	
	private boolean hasCameraPermission() {
	    return (ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * True if either fine or coarse location is granted, which matches requestPermissions asking
	 * for both.
	 */
	private boolean hasLocationPermission() {
		return ((ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
	}

	/**
	 * Either storage permission is enough for requestUpdate to go straight to the download.
	 */
	private boolean hasStoragePermission() {
		return ((ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
	}

	private void requestStoragePermission() {
		// Request code 102 is handled in onRequestPermissionsResult, where only the first result
		// decides whether the download starts.
		ActivityCompat.requestPermissions(this,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},102);
	}

	private void createLoadTask() {
		loadTask = new InitialLogoActivity.LoadTask();
	}
	public Camera camera;
	/**
	 * Opens a camera through CameraProvider when none is held and reads parameters by key. Missing
	 * keys give null; any exception, including a null camera, leaves the rest null. Every null is
	 * stored as "". cameraChecked becomes "Y" in all cases, and the camera is released afterwards
	 * so another screen can open it.
	 */
	void readCameraParams() {
		if (camera == null) {
			camera = CameraProvider.open(-1);
		}
		String zoomSupported = null;
		String maxZoom = null;
		String zoom = null;
		String isoValues = null;
		String iso = null;
		String sharpness = null;
		String sharpness_max = null;
		String sharpness_min = null;
		String sharpness_value = null;
		String whiteBalanceValues = null;
		String whiteBalance = null;
		try {
			Camera.Parameters cp = camera.getParameters();
			isoValues = cp.get("iso-values");
			iso = cp.get("iso");
			sharpness = cp.get("sharpness");
			sharpness_value = cp.get("sharpness");
			sharpness_max = cp.get("sharpness-max");
			sharpness_min = cp.get("sharpness-min");
			whiteBalanceValues = cp.get("whitebalance-values");
			whiteBalance = cp.get("whitebalance");
			String colorEffects = cp.getColorEffect();
			String focusMode = cp.getFocusMode();
			zoomSupported = cp.get("zoom-supported");
			maxZoom = cp.get("max-zoom");
			zoom = cp.get("zoom");
		} catch (Exception e) {

		}
		CameraSettings cameraSettings = AppGlobals.getConfig();
		cameraSettings.zoomSupported = zoomSupported!=null?zoomSupported:"";
		cameraSettings.maxZoom = maxZoom!=null?maxZoom:"";
		cameraSettings.zoom = zoom!=null?zoom:"";
		cameraSettings.isoValues = isoValues!=null?isoValues:"";
		cameraSettings.iso = iso!=null?iso:"";
		cameraSettings.sharpness = sharpness!=null?sharpness:"";
		cameraSettings.sharpnessMax = sharpness_max!=null?sharpness_max:"";
		cameraSettings.sharpnessMin = sharpness_min!=null?sharpness_min:"";
		cameraSettings.sharpnessValue = sharpness_value!=null?sharpness_value:"";
		cameraSettings.whiteBalanceValues = whiteBalanceValues!=null?whiteBalanceValues:"";
		cameraSettings.whiteBalance = whiteBalance!=null?whiteBalance:"";
		cameraSettings.cameraChecked = "Y";
		AppGlobals.setConfig(cameraSettings);
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
	
	
	/**
	 * Set on the worker thread by checkVersionDiff or showOpenProgramIfNeeded before a dialog
	 * message is posted; the WebView dialogs then read it.
	 */
	private String htmlContent = "";
	
	void collectGarbage() {
		System.gc();
	}
	/**
	 * Chooses the work in LoadTask.doInBackground; it is set just before each execute.
	 */
	public enum LoadPhase {
		Init,
		Initial,
		UploadDevice,
	};
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 101:
				// Stores today's date for the two-day skip in requestPermissions, then loads
				// whatever the user granted.
				ApiKeys.setValue("askPermissionDate", android.text.format.DateFormat.format("yyyy-MM-dd", Calendar.getInstance().getTime()).toString());
				startLoading();
				break;
			case 102:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					downloadApk(getString(R.string.official_website_uri_apk));
				} else {
					// A denied storage request continues exactly like "Later" in the update
					// dialog.
					if(!showOpenProgramIfNeeded()){
						scheduleNextScreen();
					}
				}
				break;
			default:
				break;
		}
	}
	private void startLoading(){
		// Starts the single location request and records its time as yyyyMMddHHmm; if the request
		// throws, zeros are stored instead. Registered flag "Y" with a 14-character uuid selects
		// the sync; anything else runs the full download.
		try {
			requestLocation(context);
			AppGlobals.locationTime = (new SimpleDateFormat("yyyyMMddHHmm")).format(new Date());
		}catch (Exception ex) {
			handleLocation(null);
		}
		if (ApiKeys.getRegisteredFlag().equals("Y") && ApiKeys.getUuid().length() == 14) {
			loadPhase = LoadPhase.UploadDevice;
			createLoadTask();
			loadingMessage = getString(R.string.connecting);
			loadTask.execute();
		}
		else {
			if (appVersion.substring(0,1).equals("U")) {
				addShortcut();
			}
			loadPhase = LoadPhase.Initial;
			createLoadTask();
			loadingMessage = getString(R.string.connecting);
			loadTask.execute();
		}
	}

	/**
	 * Forwards each fix to handleLocation. The error code and reason are not examined; a null
	 * location stores zeros.
	 */
	public class LocationReceiver implements TencentLocationListener {
		@Override
		public void onLocationChanged(TencentLocation location, int error, String reason) {
			handleLocation(location);
		}

		@Override
		public void onStatusUpdate(String name, int status, String desc) {

		}
	}
}
