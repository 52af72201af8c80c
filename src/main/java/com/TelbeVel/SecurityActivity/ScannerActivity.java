/*
 * Runs a camera scanning screen that decodes QR codes, checks each accepted code against a server
 * and opens a result screen built from the reply. The activity owns a camera manager and a scan
 * session: onResume rebuilds the camera manager and opens the driver once the preview surface
 * exists, and onPause quits the session and closes the driver. A decoded code reaches
 * handleDecode, which stores the picture in AppGlobals and runs a ScanTask; the task calls the
 * server off the main thread, chosen by the shared scanMode field. Problems go back through
 * setMessageKind to a main-thread handler that shows a dialog and pauses scanning until it is
 * dismissed. It also rotates the controls with the device, keeps a rounded location for queries
 * and gives beep and vibration feedback.
 */
package com.TelbeVel.SecurityActivity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TelbeVel.SecurityActivity.service.ReportClient;
import com.TelbeVel.SecurityActivity.core.PrefsHelper;
import com.TelbeVel.SecurityActivity.remote.common.ServerResponse;
import com.TelbeVel.SecurityActivity.data.entity.BarcodeResult;
import com.TelbeVel.SecurityActivity.data.entity.CameraSettings;
import com.TelbeVel.SecurityActivity.data.entity.PictureData;
import com.TelbeVel.SecurityActivity.capture.camera.CameraManager;
import com.TelbeVel.SecurityActivity.capture.decoding.InactivityTimer;
import com.TelbeVel.SecurityActivity.capture.decoding.ScanSession;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;
import com.TelbeVel.SecurityActivity.model.ScanCropper;
import com.TelbeVel.SecurityActivity.model.XmlParser;
import com.TelbeVel.SecurityActivity.scanner.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ScannerActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Kind of message for MessageHandler; only the value stored in messageKind at handling time
	 * matters, not the Message itself.
	 */
	public enum MessageKind
	{
		Init,
		Error,
		Warning,
		QrcodeInfo,
		RestartHandle
	}
	/**
	 * Job the next ScanTask runs; Init makes doInBackground do nothing.
	 */
	public enum ScanMode
	{
		Init,
		Scanner,
		KeyIn,
		Setting,
		UploadDevice
	}

	private CameraManager cameraManager;
	/**
	 * Set by initCamera and cleared in onPause, so each resume gets a new session; stays null if
	 * the camera driver fails to open.
	 */
	private ScanSession scanSession;
	private com.TelbeVel.SecurityActivity.scanner.view.ViewfinderView viewfinder;
	private Button lightButton;
	private Button keyInButton;
	private Button settingButton;
	private TextView aboutLine1,aboutLine2;
	private TextView aboutLine3;

	private ImageView logoView;
	TextView cameraTipsView;

	LinearLayout contentLayout;
	private Handler messageHandler;
	private SurfaceView surfaceView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; tells onResume whether it can open the
	 * camera now or must wait for the callback.
	 */
	private boolean hasSurface;

	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;

	private Context context;
	private ReportClient  scanHelper;

	private boolean lightOn;
	/**
	 * Last orientation the controls were drawn for, as a Configuration constant; the orientation
	 * listener compares sensor readings with it.
	 */
	private int orientation;

	/**
	 * Written before each message is sent and read by MessageHandler, so a second call made before
	 * the first message is handled changes how both messages are shown.
	 */
	private MessageKind messageKind = MessageKind.Init;

	private ScanTask scanTask = null;
	private ScanMode scanMode = ScanMode.Init;

	/**
	 * Text shown in the progress dialog; set just before each scanTask.execute so onPreExecute
	 * picks it up.
	 */
	private String connectingText = "";
	private ProgressDialog progressDialog = null;

	/**
	 * Rounded coordinates from handleLocation; both stay 0 when no fix was obtained.
	 */
	double latitude = 0;
	double longitude = 0;
	private String buildVersion = "";

	private Map<DecodeHintType, ?> decodeHints;

	private OrientationEventListener orientationListener;

	/**
	 * Maps a sensor angle in degrees to a Configuration orientation. Readings 241 to 299 mean
	 * landscape and readings below 30 or above 330 mean portrait. Any other angle, such as 90 or
	 * 180, keeps the stored value, so only one sideways turn is detected and the gaps stop flicker
	 * near the band edges. For example, 270 gives landscape, 10 gives portrait and 200 returns
	 * this.orientation unchanged.
	 */
	private int toOrientation(int orientation) {
		int new_orientation = this.orientation;
		if(orientation==OrientationEventListener.ORIENTATION_UNKNOWN)
			return new_orientation;
		else if(orientation < 300 && orientation > 240){
			new_orientation = Configuration.ORIENTATION_LANDSCAPE;
		}else if(orientation < 30 || orientation > 330 ){
			new_orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		return new_orientation;
	}

	private void requestLocation(Context context)
	{

		// Asks for one fresh fix; the result is delivered on the main looper to locationListener,
		// which hands it to handleLocation.
		TencentLocationManager locationManager = TencentLocationManager.getInstance(context);

		locationManager.requestSingleFreshLocation(null, locationListener, Looper.getMainLooper());

	}
	public LocationHandler locationListener = new LocationHandler();

	/**
	 * Passes each fix to handleLocation and ignores the error code and reason, so a failed request
	 * only shows up as whatever location object the library passes.
	 */
	public class LocationHandler implements TencentLocationListener
	{
		@Override
		public void onLocationChanged(TencentLocation location, int error, String reason) {
			handleLocation(location);
		}

		@Override
		public void onStatusUpdate(String name, int status, String desc) {
		}
	}

	/**
	 * Opens the camera on the given surface and makes a scan session only if none exists, so a
	 * second surface callback cannot start a second decoder. On IOException the camera tip view is
	 * shown and scanSession stays null.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			cameraManager.openDriver(surfaceHolder);
			if (scanSession == null) {
				this.scanSession = new ScanSession(this, decodeHints,characterSet, cameraManager);
			}
		} catch (IOException ioe) {
			cameraTipsView.setVisibility(android.view.View.VISIBLE);
		}
	}
	/**
	 * Can be called from ScanTask's background thread. It first dismisses any progress dialog by
	 * calling onPostExecute directly, then records the kind and posts the text to messageHandler,
	 * so the dialog itself is built on the main thread. msg.what carries only the enum hash; the
	 * handler switches on the field instead.
	 */
	private void setMessageKind(MessageKind newKind, String message)
	{
		if(scanTask!=null)
		{
			scanTask.onPostExecute(null);
		}
		messageKind = newKind;
		Message msg = new Message();
		msg.what = messageKind.hashCode();
		msg.obj  = message;
		messageHandler.sendMessage(msg);
	}

	/**
	 * Rounds both coordinates to four decimals through text, using Locale.US so the decimal mark
	 * is a dot that parseDouble accepts; for example 31.234567 becomes "31.2346" and then 31.2346.
	 * A null location stores 0 and 0. The values are saved as strings for later queries.
	 */
	private void handleLocation(TencentLocation location) {

		if (location != null) {
			latitude = Double.parseDouble(String.format(Locale.US, "%.4f", location.getLatitude()));
			longitude = Double.parseDouble(String.format(Locale.US, "%.4f", location.getLongitude()));
		} else {
			latitude = 0;
			longitude = 0;
		}
		PrefsHelper.ApiKeys.setLatitude(latitude + "");
		PrefsHelper.ApiKeys.setLongitude(longitude + "");
		Log.e("tencent", latitude + ", " + longitude);
	}

	/**
	 * Runs inside ScanTask.doInBackground. It checks the network, queries the server with the
	 * scanned label, device id, location and service type, and parses the XML reply into a
	 * BarcodeResult. Each failure shows a warning and returns, which leaves the user on the
	 * scanner. Success stores the result in AppGlobals and opens the next activity, then finishes
	 * this one. isKeyIn decides between the product screen and the path that crops the scanned
	 * image.
	 */
	private void submitQuery(Boolean isKeyIn)
	{

		// This is the same object held in AppGlobals, so the crop below replaces its bitmap in
		// place.
		PictureData scanItem = AppGlobals.getScannedPicture();
		BarcodeResult barcodeResult = new BarcodeResult();
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		boolean isNetworkAvailable = activeNetInfo != null && activeNetInfo.isConnected();
		if (isNetworkAvailable == false) {
			setMessageKind(MessageKind.Warning, getString(R.string.a102));
			return;
		}
		// A null reply means no usable answer from the server; an unsuccessful reply carries its
		// error text in getData, which is shown as is.
		ServerResponse serverResponse = scanHelper.queryRecords(AppGlobals.getScannedPicture().label,
				PrefsHelper.ApiKeys.getUuid(),
				PrefsHelper.ApiKeys.getLatitude(),
				PrefsHelper.ApiKeys.getLongitude(),
				getString(R.string.sendservicetype),
				true);

		if(serverResponse==null) {
			setMessageKind(MessageKind.Warning, getString(R.string.a104));
			return;
		}
		if (serverResponse.isSuccess()==false) {
			setMessageKind(MessageKind.Warning, serverResponse.getData());
			Log.e("D0104",serverResponse.getData());
			return;
		}

		new XmlParser(context).parseProductInfo(serverResponse.getData(), barcodeResult);

		// Reply codes 0001, 0002 and 0003 each map to their own message; note that 0003 uses e004,
		// while e003 is kept for a missing image.
		if (barcodeResult.returnCode.equals("0001")) {
			setMessageKind(MessageKind.Warning, getString(R.string.e001));
			return;
		}
		if (barcodeResult.returnCode.equals("0002")) {
			setMessageKind(MessageKind.Warning, getString(R.string.e002));
			return;
		}
		if (barcodeResult.returnCode.equals("0003")) {
			setMessageKind(MessageKind.Warning, getString(R.string.e004));
			return;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		// screenWidth becomes the shorter side of the display, so the scaling below is the same in
		// either orientation.
		if (screenWidth>screenHeight) {
			screenWidth = screenHeight;
		}

		int fullWidth = metrics.widthPixels;
		int fullHeight = metrics.heightPixels;
		if (barcodeResult.image==null) {
			setMessageKind(MessageKind.Warning, getString(R.string.e003));
			return;
		}
		// Height of the result image when it is scaled to the short screen side with its aspect
		// ratio kept; for example a 1080 px side and a 500x250 image give 1080 / 500 * 250 = 540.
		barcodeResult.scaledHeight = (int)((double)screenWidth / barcodeResult.image.getWidth() * barcodeResult.image.getHeight());

		if (isKeyIn) {
			AppGlobals.setKeyIn(true);
			AppGlobals.setProduct(barcodeResult);
			Intent intent = new Intent();
			intent.setClass(this, ProductActivity.class);
			startActivity(intent);
			finish();
		}
		else {
			// Crops the scanned bitmap to the quadrilateral given by the four stored points;
			// handleDecode fills only points A to C, so point D is whatever PictureData starts
			// with.
			ScanCropper scanCropper = new ScanCropper(AppGlobals.getScannedPicture().bitmap,AppGlobals.getScannedPicture().pointA[0], AppGlobals.getScannedPicture().pointA[1], AppGlobals.getScannedPicture().pointB[0],
					AppGlobals.getScannedPicture().pointB[1], AppGlobals.getScannedPicture().pointC[0], AppGlobals.getScannedPicture().pointC[1],AppGlobals.getScannedPicture().pointD[0], AppGlobals.getScannedPicture().pointD[1]);
			try {
				scanItem.bitmap = scanCropper.cropImage(true);
			} catch (Exception ex) {
				setMessageKind(MessageKind.Warning, getString(R.string.a105));
				return;
			}
			if (scanItem.bitmap!=null) {
				AppGlobals.setKeyIn(false);
				AppGlobals.setProduct(barcodeResult);
				AppGlobals.setScannedPicture(scanItem);
				AppGlobals.animateProductButton = true;
				AppGlobals.isProcessing = true;
				Intent intent = new Intent();
				Class classType = MainActivity.class;

				// Picks the target screen: the web company page when the product has a web URL and
				// a button image, otherwise the native company page when image2 exists, otherwise
				// MainActivity.
				if (!AppGlobals.getProduct().webUrl.equals("") && AppGlobals.getProduct().lab05BtnImg != null)
				{
					classType = CompanyWebActivity.class;
					//显示数据Web版
				}
				else if(AppGlobals.getProduct().image2!=null)
				{
					//显示数据Native版
					classType = CompanyActivity.class;
				}
				intent.setClass(this, classType);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}
			else {
				setMessageKind(MessageKind.Warning, getString(R.string.a105));
				return;
			}
		}
	}

	AlertDialog alertDialog = null;

	/**
	 * Pauses scanning behind a modal dialog. AppGlobals.messageShown stays true until OK is pressed;
	 * onResume checks it.
	 */
	private void showMessageDialog(String message)
	{
		// The catch path builds the same dialog without resuming on OK; it runs when pause throws,
		// for example when scanSession is null because the camera failed to open.
		AppGlobals.messageShown = true;
		try{
			this.scanSession.pause();
			View layout = LayoutInflater.from(context).inflate(R.layout.dialogmsg_layout, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			TextView lblmsg = layout.findViewById(R.id.lblmsg);
			lblmsg.setText(message);
			builder.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									AppGlobals.messageShown = false;
									scanSession.resume();
								}
							});
			alertDialog = builder.create();
			alertDialog.show();
		}
		catch(Exception ex)
		{
			View layout = LayoutInflater.from(context).inflate(R.layout.dialogmsg_layout, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			TextView lblmsg = layout.findViewById(R.id.lblmsg);
			lblmsg.setText(message);
			builder.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									AppGlobals.messageShown = false;
								}
							});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	/**
	 * Binds widgets and listeners, sizes the text and sets up orientation handling; must run
	 * before onResume, which uses the viewfinder and the orientation listener.
	 */
	private void initViews() {
		context = this;
		scanHelper = new ReportClient(context);
		viewfinder = findViewById(R.id.viewfinder_view);
		lightButton = findViewById(R.id.btnCamera);
		keyInButton = findViewById(R.id.btnKeyInPut);
		settingButton = findViewById(R.id.btnSetting);
		aboutLine1 = findViewById(R.id.txtAbout1);
		aboutLine2 = findViewById(R.id.txtAbout2);
		aboutLine3 = findViewById(R.id.txtAbout3);
		logoView = findViewById(R.id.imageView1);
		cameraTipsView = findViewById(R.id.textview_camera_tips);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);

		lightOn = false;
		lightButton.setOnClickListener(lightClickListener);
		keyInButton.setOnClickListener(keyInClickListener);
		keyInButton.setOnTouchListener(keyInTouchListener);
		settingButton.setOnClickListener(settingClickListener);
		settingButton.setOnTouchListener(settingTouchListener);

		String currentLanguage = context.getResources().getConfiguration().locale.getLanguage();
		String currentRegion = context.getResources().getConfiguration().locale.getCountry();

		android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// setTextSize takes sp, so dividing by scaledDensity and multiplying by density cancels
		// the user's font scale. For example, with density 2 and scaledDensity 2.6, the value is
		// about 13.85 sp, which is 36 px, the same as 18 dp.
		aboutLine1.setTextSize( 18f / metrics.scaledDensity * metrics.density);
		aboutLine2.setTextSize( 18f / metrics.scaledDensity * metrics.density);
		aboutLine3.setTextSize( 18f / metrics.scaledDensity * metrics.density);

		keyInButton.setBackgroundResource(R.drawable.hand_sb_400x240_cn);
		settingButton.setBackgroundResource(R.drawable.setting_sb_400x240_cn);
		lightButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_52x52_cn));

		logoView.setImageResource(R.drawable.logo_cn_640x200);

		// Without a flash unit the light button is disabled and greyed with a multiply filter.
		if(!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH))
		{
			lightButton.setEnabled(false);
			lightButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		}

		contentLayout = findViewById(R.id.ll);

		// Seeds the stored orientation and also records the screen size that the animations below
		// use.
		orientation = currentOrientation();

		// Rotates the buttons, the about text and the logo when the device turns between portrait and landscape
		orientationListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL) {
			@SuppressLint("NewApi")
			public void onOrientationChanged(int orientation) {
				// Nothing happens until the mapped orientation differs from the stored one. The
				// old value picks the animation direction, and the stored value is updated
				// afterwards. When the old value is neither portrait nor landscape, for example
				// square, no animation runs but the new value is still stored.
				int new_orientation = toOrientation(orientation);

				if (new_orientation != ScannerActivity.this.orientation) {

					if(ScannerActivity.this.orientation==Configuration.ORIENTATION_PORTRAIT){

						// The three buttons turn to 90 degrees over 500 ms; the text and logo
						// change after a 100 ms delay, posted below.
						ObjectAnimator lightAnimator = ObjectAnimator.ofFloat(lightButton, "rotation", 0f, 90f);
						lightAnimator.setDuration(500).start();

						ObjectAnimator keyInAnimator = ObjectAnimator.ofFloat(keyInButton, "rotation", 0f, 90f);
						keyInAnimator.setDuration(500).start();

						ObjectAnimator settingAnimator = ObjectAnimator.ofFloat(settingButton, "rotation", 0f, 90f);
						settingAnimator.setDuration(500).start();

						Handler handler = new Handler();
						Runnable runnable = new Runnable(){
							@Override
							public void run() {
								aboutLine1.setText(getString(R.string.scannerabout1));
								aboutLine2.setText(getString(R.string.scannerabout2));
								aboutLine3.setText(getString(R.string.scannerabout3));
								// The about block turns 90 degrees about its centre and moves left
								// by screenSize.x/35*31 with integer division; for a width of 1080
								// that is 1080/35 = 30, times 31, so 930 px. The set's 500 ms
								// duration applies to every child. The fade starts 500 ms in, and
								// setFillAfter keeps the final pose.
								RotateAnimation rotateAnim = new RotateAnimation(0, 90,
										contentLayout.getWidth() / 2, contentLayout.getHeight() / 2);
								TranslateAnimation translateAnim = new TranslateAnimation(
										0,
										-AppGlobals.screenSize.x/35*31,
										0,
										-AppGlobals.screenSize.y/2 + contentLayout.getWidth() - logoView.getWidth() /3);
								AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
								alphaAnim.setStartOffset(500);
								AnimationSet set = new AnimationSet(false);
								set.setDuration(500);
								set.setFillAfter(true);
								set.addAnimation(rotateAnim);
								set.addAnimation(translateAnim);
								set.addAnimation(alphaAnim);
								contentLayout.startAnimation(set);

								// The logo gets the same rotate, move and fade treatment, shifted
								// toward the screen centre by half the screen size less a share of
								// its own width.
								RotateAnimation logoRotateAnim = new RotateAnimation(0, 90,
										logoView.getWidth() / 2, logoView.getHeight() / 2);
								TranslateAnimation logoTranslateAnim = new TranslateAnimation(
										0,
										AppGlobals.screenSize.x/2 - logoView.getWidth() / 4,
										0,
										AppGlobals.screenSize.y/2 - logoView.getWidth() / 2);
								AlphaAnimation logoAlphaAnim = new AlphaAnimation(0, 1);
								logoAlphaAnim.setStartOffset(500);
								AnimationSet logoSet = new AnimationSet(false);
								logoSet.setDuration(500);
								logoSet.setFillAfter(true);
								logoSet.addAnimation(logoRotateAnim);
								logoSet.addAnimation(logoTranslateAnim);
								logoSet.addAnimation(logoAlphaAnim);
								logoView.startAnimation(logoSet);
							}
						};
						handler.postDelayed(runnable,100);
					}
					else if(ScannerActivity.this.orientation==Configuration.ORIENTATION_LANDSCAPE){

						// Reverse of the portrait case: the buttons return from 90 to 0 degrees
						// and, after 100 ms, the single-line about text is restored.
						ObjectAnimator lightAnimator = ObjectAnimator.ofFloat(lightButton, "rotation", 90f, 0f);
						lightAnimator.setDuration(500).start();

						ObjectAnimator keyInAnimator = ObjectAnimator.ofFloat(keyInButton, "rotation", 90f, 0f);
						keyInAnimator.setDuration(500).start();

						ObjectAnimator settingAnimator = ObjectAnimator.ofFloat(settingButton, "rotation", 90f, 0f);
						settingAnimator.setDuration(500).start();

						Handler handler = new Handler();
						Runnable runnable = new Runnable(){
							@Override
							public void run() {
								aboutLine1.setText(getString(R.string.scannerabout));
								aboutLine2.setText("");
								aboutLine3.setText("");
								RotateAnimation rotateAnim = new RotateAnimation(90, 0,
										contentLayout.getWidth() / 2, contentLayout.getHeight() / 2);
								// Translations mirror the portrait case, starting at the offset
								// and ending at 0 so the views return to their layout positions.
								TranslateAnimation translateAnim = new TranslateAnimation(
										-AppGlobals.screenSize.x/35*31, 0,
										-AppGlobals.screenSize.y/2 + contentLayout.getWidth() - logoView.getWidth() / 3, 0);
								AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
								alphaAnim.setStartOffset(500);
								AnimationSet set = new AnimationSet(false);
								set.setDuration(500);
								set.setFillAfter(true);
								set.addAnimation(rotateAnim);
								set.addAnimation(translateAnim);
								set.addAnimation(alphaAnim);
								contentLayout.startAnimation(set);

								RotateAnimation logoRotateAnim = new RotateAnimation(90, 0,
										logoView.getWidth() / 2, logoView.getHeight() / 2);
								TranslateAnimation logoTranslateAnim = new TranslateAnimation(
										AppGlobals.screenSize.x/2 - logoView.getWidth() / 4, 0,
										AppGlobals.screenSize.y/2 - logoView.getWidth() / 2, 0);
								AlphaAnimation logoAlphaAnim = new AlphaAnimation(0, 1);
								logoAlphaAnim.setStartOffset(500);
								AnimationSet logoSet = new AnimationSet(false);
								logoSet.setDuration(500);
								logoSet.setFillAfter(true);
								logoSet.addAnimation(logoRotateAnim);
								logoSet.addAnimation(logoTranslateAnim);
								logoSet.addAnimation(logoAlphaAnim);
								logoView.startAnimation(logoSet);
							}
						};
						handler.postDelayed(runnable,100);
					}
					ScannerActivity.this.orientation = new_orientation;
				}
			}
		};
	}
	/**
	 * Pauses scanning and shows the scanned label and bitmap in a dialog that cannot be cancelled.
	 * Both buttons close it and resume scanning.
	 */
	private void showQrCodeInfo()
	{

		this.scanSession.pause();

		// 初始化布局
		View layout = LayoutInflater.from(context).inflate(
				R.layout.qrcodeinfo_dialog, null);
		// 初始化Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// 设置布局
		builder.setView(layout);
		TextView lblQRCodeInfo = layout
				.findViewById(R.id.lblQRCodeInfo);
		final ImageView imgQRCodeInfo = layout.findViewById(R.id.imgQRCodeInfo);

		lblQRCodeInfo.setText(AppGlobals.getScannedPicture().label);
		imgQRCodeInfo.setImageBitmap(AppGlobals.getScannedPicture().bitmap);

		builder.setCancelable(false)
				.setPositiveButton(getString(R.string.openurl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								System.out.println(AppGlobals.getScannedPicture().label);
								String url = AppGlobals.getScannedPicture().label.replace("\r\n", "");
								System.out.println(url);
								if (AppGlobals.getScannedPicture().label.indexOf("http://")>=0||AppGlobals.getScannedPicture().label.indexOf("https://")>=0)
								{
									Uri uri = Uri.parse(AppGlobals.getScannedPicture().label);
									Intent intent = new Intent(Intent.ACTION_VIEW,
											uri);
									startActivity(intent);
								}
								else
								{
									Toast.makeText(ScannerActivity.this, "該格式非Url格式,無法開啟網頁！", Toast.LENGTH_SHORT).show();
								}

								dialog.cancel();
								scanSession.resume();
							}
						})
				.setNegativeButton(getString(R.string.exiturl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
								scanSession.resume();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns to the logo activity with the string extra IsScanner set to "true" and closes this
	 * screen.
	 */
	private void restartToLogo()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("IsScanner", "true");
		intent.putExtras(bundle);
		intent.setClass(this, InitialLogoActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Sends the device configuration; the flag becomes Y only on success, so refreshViewfinder
	 * tries again on its next call until an upload works.
	 */
	private void uploadDevice()
	{
		CameraSettings deviceSetting = AppGlobals.getConfig();
		ServerResponse result = scanHelper.createRecord(deviceSetting);
		if(result.isSuccess()) {
			PrefsHelper.ApiKeys.setUploadFlag("Y");  // 上传状态标记为Y
		}
	}

	/**
	 * Returns the current Configuration orientation and stores the display size in
	 * AppGlobals.screenSize. When the configuration reports undefined, the raw width and height
	 * decide: equal is square, narrower is portrait, wider is landscape.
	 */
	@SuppressLint("NewApi")
	private int currentOrientation() {
		// WindowManager 对象管理一些独特的和 Display 相关的东西，所以需要用 WindowManager 对象得到。
		Display display = getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		AppGlobals.screenSize = screenSize;
		int screenOrientation = getResources().getConfiguration().orientation;
		if(screenOrientation==Configuration.ORIENTATION_UNDEFINED) {
			if(display.getWidth()==display.getHeight()){
				screenOrientation = Configuration.ORIENTATION_SQUARE; //正方形的屏幕
			}else if(display.getWidth() < display.getHeight()){
				screenOrientation = Configuration.ORIENTATION_PORTRAIT;  // 竖屏
			}else{
				screenOrientation = Configuration.ORIENTATION_LANDSCAPE; //横屏
			}
		}
		return screenOrientation;
	}

	/**
	 * Prepares the beep player once, at 10 percent volume, and only while playBeep is true. If the
	 * raw resource cannot be loaded, the player is released and left null, so playFeedback stays
	 * silent.
	 */
	private void playBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(completionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(0.10f, 0.10f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	/**
	 * Beeps if a player was prepared and vibrates for 200 ms when vibrate is set.
	 */
	private void playFeedback() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200);
		}
	}
	/**
	 * An AsyncTask can be executed only once, so every job gets a new instance.
	 */
	private void resetScanTask()
	{
		this.scanTask = new ScanTask();
	}

	/**
	 * Clears the last result image and, while the upload flag is not Y, starts an upload job
	 * behind a progress dialog.
	 */
	public void refreshViewfinder() {
		viewfinder.clearResultBitmap();
		if (!PrefsHelper.ApiKeys.getUploadFlag().equals("Y")) {
			resetScanTask();
			connectingText = getString(R.string.connecting);
			scanMode = ScanMode.UploadDevice;
			scanTask.execute();
		}
	}

	/**
	 * Entry point for a decoded code. It turns the flash off, reports the raw text, then accepts
	 * only QR codes whose text contains one of three host strings. An accepted code has its first
	 * three result points, bitmap and text stored as the scanned picture and then runs a Scanner
	 * job; any other code gives feedback and a warning.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		toggleLight(true);

		scanHelper.submitReport(rawResult.getText());
		System.out.println("barcode:"+barcode);

		if (rawResult.getBarcodeFormat().equals(BarcodeFormat.QR_CODE)&&
				(rawResult.getText().indexOf("verify-one.example")>=0||rawResult.getText().indexOf("verify-two.example")>=0||rawResult.getText().indexOf("verify-three.example")>=0)) {

			PictureData result = new PictureData();
			result.pointA[0] = rawResult.getResultPoints()[0].getX();
			result.pointA[1] = rawResult.getResultPoints()[0].getY();
			result.pointB[0] = rawResult.getResultPoints()[1].getX();
			result.pointB[1] = rawResult.getResultPoints()[1].getY();
			result.pointC[0] = rawResult.getResultPoints()[2].getX();
			result.pointC[1] = rawResult.getResultPoints()[2].getY();
			result.bitmap = barcode;
			result.label = rawResult.getText();
			AppGlobals.setScannedPicture(result);

			resetScanTask();
			connectingText = getString(R.string.connecting);
			scanMode = ScanMode.Scanner;
			scanTask.execute();
			inactivityTimer.onActivity();
			playFeedback();
		}
		else {
			playFeedback();
			setMessageKind(MessageKind.Warning, getString(R.string.a101));
		}
	}
	private View.OnClickListener lightClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			toggleLight(false);
		}
	};

	private View.OnClickListener keyInClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Intent in = new Intent(ScannerActivity.this,KeyInPutActivity.class);
			startActivity(in);
			ScannerActivity.this.finish();

		}
	};

	/**
	 * Shows the pressed image on touch down and restores the normal one 200 ms after release.
	 * Returning false lets the click listener still fire.
	 */
	private View.OnTouchListener keyInTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				keyInButton.setBackgroundResource(R.drawable.hand_sa_400x240_cn);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP) {
				Handler handler = new Handler();
				Runnable runnable = new Runnable(){
					@Override
					public void run() {
						keyInButton.setBackgroundResource(R.drawable.hand_sb_400x240_cn);
					}
				};
				handler.postDelayed(runnable,200);
			}
			return false;
		}
	};


	/**
	 * Sets debug mode and records TouchActivity in AppGlobals before opening settings, then
	 * finishes this screen.
	 */
	private View.OnClickListener settingClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			AppGlobals.setDebugMode(true);
			AppGlobals.activityClass = TouchActivity.class;
			final Intent in = new Intent(ScannerActivity.this, SettingActivity.class);
			startActivity(in);
			ScannerActivity.this.finish();
		}
	};

	private View.OnTouchListener settingTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				settingButton.setBackgroundResource(R.drawable.setting_sa_400x240_cn);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP) {
				Handler handler = new Handler();
				Runnable runnable = new Runnable(){
					public void run() {
						settingButton.setBackgroundResource(R.drawable.setting_sb_400x240_cn);
					}
				};
				handler.postDelayed(runnable,200);
			}
			return false;
		}
	};

	/**
	 * With turnOff true the flash is always switched off; otherwise it flips. For example, lightOn
	 * false with turnOff false turns it on, and a second click turns it off. The button image
	 * follows the state.
	 */
	void toggleLight(boolean turnOff) {

		if (lightOn || turnOff) {
			lightButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_52x52_cn));
			cameraManager.disableFlash(getApplication());
			lightOn = false;
		} else {
			lightButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_no_52x52_cn));
			cameraManager.enableFlash(getApplication());
			lightOn = true;
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {

		// The stored language index, 0 by default, picks an entry of AppGlobals.supportedLocales,
		// and the base context is wrapped with that locale before the activity uses any resources.
		SharedPreferences sharedPrefs= newBase.getSharedPreferences("language_choice", Activity.MODE_PRIVATE);
		int languageID = sharedPrefs.getInt("id",0);

		Context context = LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[languageID]);
		super.attachBaseContext(context);
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}
	/**
	 * Return type is Handler, so ScanSession is a Handler subtype.
	 */
	public Handler getScanSession() {
		return scanSession;
	}
	public ViewfinderView getViewfinder() {
		return viewfinder;
	}
	/**
	 * Must run on the main thread, as onCreate does, so that messages posted from ScanTask's
	 * background thread are handled on the UI thread.
	 */
	public void initMessageHandler() {
		messageHandler = new ScannerActivity.MessageHandler();
	}
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		buildVersion = "UA.210730.04.18";

		// Test builds replace the first character of the version text with T.
		if (AppGlobals.isTestVersion) {
			buildVersion = "T" + buildVersion.substring(1, buildVersion.length());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scanner_layout);

		context= this;
		// Without app initialisation this screen hands off to the logo activity and finishes
		// before any view is bound; onDestroy can still run, which is why it checks for null.
		if (!AppGlobals.initialized) {
			Intent intent = new Intent();
			intent.setClass(this, InitialLogoActivity.class);
			startActivity(intent);
			finish();
		}
		else {

			EventLogger.log("hook",context);
			initViews();
			AppGlobals.setKeyIn(false);

			initMessageHandler();
		}
	}
	@Override
	protected void onDestroy() {
		// Both may be null when onCreate left early, hence the checks.
		if (inactivityTimer != null) {
			inactivityTimer.shutdown();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back clears the scanned picture and returns to the touch screen instead of the default
		// back behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppGlobals.setScannedPicture(null);

			Intent in = new Intent();
			in.setClass(this,TouchActivity.class);
			startActivity(in);
			ScannerActivity.this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();

		// Releases sensors, flash and camera. Nulling the session makes initCamera build a new one
		// on the next resume.
		orientationListener.disable();
		toggleLight(true);
		if (scanSession != null) {
			scanSession.quit();
			scanSession = null;
		}
		cameraManager.closeDriver();
	}
	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from the stopped state does not reopen the scanner; control passes to the
		// touch screen.
		Intent in = new Intent();
		in.setClass(this, TouchActivity.class);
		startActivity(in);
		ScannerActivity.this.finish();
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Timestamps are yyyyMMddHHmm strings of 12 characters. A new location is requested only
		// when AppGlobals.locationTime already has 12 characters and either the first 10
		// characters differ or the minutes are 11 or more apart. For example, within the same
		// hour, minutes 05 and 17 give 12 and refresh, but 05 and 14 give 9 and do not. If the
		// request throws, the coordinates are zeroed.
		String current = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		if (current.length() == 12 && AppGlobals.locationTime.length() == 12)
		{
			String currentHour = current.substring(0, 10);
			String lastHour = AppGlobals.locationTime.substring(0, 10);
			String currentMinute = current.substring(10, 12);
			String lastMinute = AppGlobals.locationTime.substring(10, 12);
			if ((!currentHour.equals(lastHour) ||
					Math.abs(Integer.parseInt(currentMinute) - Integer.parseInt(lastMinute)) >= 11)
					&& !AppGlobals.locationTime.equals(current))
			{
				try{
					requestLocation(context);
					AppGlobals.locationTime = new SimpleDateFormat("yyyyMMddHHmm").format(new java.util.Date());
				}
				catch (Exception e)
				{
					handleLocation(null);
				}
			}
		}

		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}


		// A new camera manager is built on each resume, because onPause closed the driver of the
		// old one.
		cameraManager = new CameraManager((Activity)context);
		viewfinder.setCameraManager(cameraManager);

		surfaceView = findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// If an earlier message dialog is still showing when the screen resumes, scanning is
		// abandoned for the touch screen.
		if(AppGlobals.messageShown)
		{
		 if(alertDialog!=null)
		 {
			 if(alertDialog.isShowing())
			 {

			 AppGlobals.messageShown = false;
			 Intent in = new Intent();
			 in.setClass(this,TouchActivity.class);
			 startActivity(in);
			 ScannerActivity.this.finish();
			 }
		 }
		}
		characterSet = null;
		// The beep plays only in normal ringer mode; vibration is always enabled.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		playBeepSound();
		vibrate = true;
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {

	}
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps initCamera from running twice when onResume has already opened the
		// camera on an existing surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each beep so the next start plays from the beginning.
			mediaPlayer.seekTo(0);
		}
	};
	/**
	 * Runs on the main thread. It acts on the messageKind field: errors and warnings show a dialog
	 * with the message text, QrcodeInfo shows the code dialog and RestartHandle resumes scanning.
	 * After every message it dismisses any progress dialog.
	 */
	private class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(messageKind)
			{
				case Error:
				case Warning:
				{
					showMessageDialog(msg.obj.toString());
					break;
				}
				case QrcodeInfo:
					showQrCodeInfo();
					break;
				case RestartHandle:
					scanSession.resume();
					break;
				case Init:
					break;
				default:
					break;
			}
			if(scanTask!=null) {
				scanTask.onPostExecute(null);
			}
		}
	}

	boolean exitPending = false;  // 双击退出标志

	/**
	 * Attached to the progress dialog. A first Back press shows a toast and arms exitPending for
	 * 2000 ms, and a second press within that time ends the process. Returning false keeps normal
	 * key handling.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if(exitPending == true)
				{
					// 双击Back键退出
					System.exit(0);
				}
				exitPending = true;
				Toast.makeText(getApplication(), getString(R.string.dialog_processback),Toast.LENGTH_SHORT).show();
				// 延迟，等待第二次退出按键
				android.os.Handler handler = new android.os.Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						exitPending = false;
					}
				}, 2000);
			}
			return false;
		}
	};
	/**
	 * Runs one server job under a progress dialog that cannot be cancelled. Results go to the user
	 * through setMessageKind or a started activity, not through the task result.
	 */
	private class ScanTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "",connectingText, true, false);
			progressDialog.setOnKeyListener(keyListener);
			progressDialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The 50 ms sleep comes before the job starts; an interrupt skips the job and only
				// prints the trace.
				Thread.sleep(50);
				switch (scanMode) {
					case Scanner:
					{
						submitQuery(false);
						break;
					}
					case KeyIn:
					{
						submitQuery(true);
						break;
					}
					case Setting: {
						restartToLogo();
						break;
					}
					case UploadDevice: {  // 提交当前设备的信息
						uploadDevice();
						break;
					}
				}
			}
			catch (InterruptedException e) {e.printStackTrace();}
			return null;
		}
		/**
		 * Also called directly by setMessageKind and MessageHandler; the isShowing check makes
		 * repeated calls harmless.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		}
	}

}
