/*
 * Lets the user type a 16-digit number on an on-screen keypad, looks it up on a server in the
 * background, then opens a result screen or shows a warning. The digit and delete buttons edit
 * inputText, and updateDisplay redraws it in groups of four and enables submit only at full
 * length. Submit creates a LoadTask whose worker thread checks connectivity, sends the query,
 * parses the XML reply into a BarcodeResult, stores it in AppGlobals and picks the next activity.
 * Failures go through changeState, which records the state and posts the message text to a Handler
 * that shows it in a dialog. The screen's language comes from a saved choice applied in
 * attachBaseContext, and back or restart returns to TouchActivity.
 */
package com.TelbeVel.SecurityActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.TelbeVel.SecurityActivity.data.entity.BarcodeResult;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;
import com.TelbeVel.SecurityActivity.model.XmlParser;
import com.TelbeVel.SecurityActivity.core.PrefsHelper.ApiKeys;
import com.TelbeVel.SecurityActivity.remote.common.ServerResponse;
import com.TelbeVel.SecurityActivity.service.ReportClient;

public class KeyInPutActivity extends Activity {
	
	private Context context;	
	/**
	 * Upper bound on the digits the keypad accepts; digitClickListener checks against it, while
	 * updateDisplay's submit check uses the literal 16.
	 */
	private int maxLength = 16;

	/**
	 * Created in onCreate with this activity as context and used by performRequest to send the
	 * lookup.
	 */
	private ReportClient serviceClient;
	
	/**
	 * The raw digits typed so far, with no separators; starts empty in onCreate and is sent
	 * unchanged as the query.
	 */
	private String inputText;
	
	private TextView displayText;
	
	private ImageButton submitButton;
	private ImageButton backButton;
	/**
	 * Keypad buttons indexed by the digit they type, btnNO0 at 0 through btnNO9 at 9; the pressed
	 * button's text is what gets appended.
	 */
	private final Button[] digitButtons = new Button[10];
	private ImageView barcodeImage;
	
	
	/**
	 * Only Warning and Error make StateHandler show a dialog; the other values are stored but
	 * produce no message.
	 */
	public enum InputState
	{
		Init,
		Error,
		Warning,
		CannotFind,
		RestartHandle,
	};
	private InputState state = InputState.Init;
	/**
	 * Replaced by a new task on every submit, since an AsyncTask instance can be executed only
	 * once.
	 */
	private LoadTask loadTask = null;
	/**
	 * Called from the worker thread on failure. It closes the progress dialog, records the state
	 * that StateHandler reads, and hands the text to the handler in a Message, so the dialog is
	 * built on the main thread.
	 */
	private void changeState(InputState newState, String message){
		if(loadTask != null){
			loadTask.onPostExecute(null);
		}
		this.state = newState;
		Message msg = new Message();
		msg.what = newState.hashCode();
		msg.obj = message;
		this.handler.sendMessage(msg);
	}
	private Handler handler;
	/**
	 * Switches on the current state field rather than on msg.what, so the dialog decision reflects
	 * whatever state is set when the message is handled.
	 */
	private class StateHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(state)
			{
				case Warning:
				case Error:
				{
					KeyInPutActivity.this.showMessage(msg.obj.toString());
					break;
				}
			}
			// Closes the progress dialog again after the message dialog appears, so the spinner
			// does not stay over it.
			if(loadTask != null){
				loadTask.onPostExecute(null);
			}
		}
	}
	
	private ProgressDialog progressDialog = null;
	private String progressMessage = "";
	/**
	 * Builds a non-cancelable dialog from dialogmsg_layout with the text in lblmsg; OK has an
	 * empty listener, so pressing it only closes the dialog.
	 */
	private void showMessage(String message){
		View dialogView = LayoutInflater.from(KeyInPutActivity.this.context).inflate(R.layout.dialogmsg_layout, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        
        TextView label = dialogView.findViewById(R.id.lblmsg);
        label.setText(message);
        
        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {	
            public void onClick(DialogInterface dialog, int which) {
				
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	private class LoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// The last two arguments make it indeterminate and not cancelable, so back does not
			// close the spinner; keyListener handles back instead.
			progressDialog = ProgressDialog.show(context, "", progressMessage, true, false);
			progressDialog.setOnKeyListener(keyListener);
			progressDialog.show();
		}
		 
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(50);
				performRequest();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		 
			return null;
		}
		 
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
		}
				 
		/**
		 * Runs on the worker thread. Every failure path calls changeState and returns without
		 * leaving the screen; only a complete result reaches the navigation at the end.
		 */
		private void performRequest() {
			// Runs before any check, so failed lookups also reset AppGlobals.
			AppGlobals.reset();
			BarcodeResult product = new BarcodeResult();
			//檢查網路可用性
			ConnectivityManager connectivityManager = (ConnectivityManager)KeyInPutActivity.this.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			boolean bConnected = networkInfo != null && networkInfo.isConnected();
			if(bConnected == false){
				//無網路，顯示錯誤
				changeState(InputState.Warning, KeyInPutActivity.this.getString(R.string.a201));
				return;
				
			}
			
			// Sends the typed digits with the UUID, latitude and longitude from ApiKeys and the
			// sendservicetype string; a null reply is treated as no connection.
			ServerResponse response = KeyInPutActivity.this.serviceClient.queryRecords(inputText, ApiKeys.getUuid(), ApiKeys.getLatitude(), ApiKeys.getLongitude(), getString(R.string.sendservicetype), false);
			if(response == null){
				//認為網路無法連通，顯示錯誤
				changeState(InputState.Warning, KeyInPutActivity.this.getString(R.string.a202));
				return;
			}
			if(response.isSuccess() == false){
				//回應不成功，顯示錯誤
				changeState(InputState.Warning, response.getData());
				Log.e("D0202", response.getData());
				return;
			}
			
			new XmlParser(KeyInPutActivity.this.context).parseProductInfo(response.getData(), product);
			// Each of these three return codes maps to its own warning string; any other code
			// continues to the image check.
			if(product.returnCode.equals("0001")) {
				changeState(InputState.Warning, KeyInPutActivity.this.getString(R.string.e001));
				return;
			}else if(product.returnCode.equals("0002")){
				changeState(InputState.Warning, KeyInPutActivity.this.getString(R.string.e002));
				return;
			}
			else if(product.returnCode.equals("0003")){
				changeState(InputState.Warning, KeyInPutActivity.this.getString(R.string.e004));
				return;
			}
			int portraitWidth,portraitHeight;
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			//取得螢幕解析度=螢幕長+寬(正立狀態)			
			portraitWidth = displayMetrics.widthPixels>displayMetrics.heightPixels?displayMetrics.heightPixels:displayMetrics.widthPixels; //取較小的值
			portraitHeight = displayMetrics.widthPixels>displayMetrics.heightPixels?displayMetrics.widthPixels:displayMetrics.heightPixels;	
			if(product.image == null){
				changeState(InputState.Warning, KeyInPutActivity.this.getString(R.string.e003));
				return;
			}else{
				//在固定去圖片的長
				product.scaledHeight = (int)((double)portraitWidth / (double)product.image.getWidth() * (double)product.image.getHeight());				
			}
			//資料儲存到product
			AppGlobals.setProduct(product);
			// Stores the result for the next activity and clears any previous scanned picture.
			AppGlobals.setScannedPicture(null);
			
			//依照company info來決定要到哪一頁
			
			Intent intent = new Intent();
			// Default target. A non-empty webUrl with lab05BtnImg present is checked first;
			// otherwise image2 present selects CompanyActivity.
			Class<?> cls = KeyInPutShowActivity.class;
		    if(!AppGlobals.getProduct().webUrl.equals("") && AppGlobals.getProduct().lab05BtnImg != null){
		    	cls = CompanyWebActivity.class;
		    }else if(AppGlobals.getProduct().image2 != null){
		    	cls = CompanyActivity.class;
		    }
		    intent.setClass(KeyInPutActivity.this, cls);
            startActivity(intent);
            // Finishes this screen, so back from the result does not return to the keypad.
            KeyInPutActivity.this.finish();			
		}
	}
	private void createLoadTask(){
		loadTask = new LoadTask();
	}
	public void createHandler(){
		this.handler = new StateHandler();
	}
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Removes the last digit and does nothing on empty input.
			if(inputText.length() > 0){
				inputText = inputText.substring(0, inputText.length() - 1);
				updateDisplay();
			}
		}
	};
	/**
	 * Clears all digits. Returning false leaves the press unconsumed, so the click listener may
	 * also run on release, which does nothing on empty input.
	 */
	private View.OnLongClickListener backLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			inputText = "";
			updateDisplay();
			return false;
		}
	};
	private View.OnClickListener digitClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Extra presses after 16 digits are ignored.
			if(inputText.length() < maxLength){
				String digit = ((Button)v).getText()+"";
				inputText = inputText + digit;
				updateDisplay();
			}
		}
	};
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// A fresh task per submit. progressMessage must be set before execute because
			// onPreExecute reads it.
			KeyInPutActivity.this.createLoadTask();
			 
	        // 執行背景作業
			KeyInPutActivity.this.progressMessage = getString(R.string.getlable);
			KeyInPutActivity.this.loadTask.execute();
		}
	};
	private void updateDisplay(){
		// Groups the digits in fours separated by two spaces; for example "1234567890" shows as
		// "1234  5678  90".
		switch(inputText.length()){
		case 0:
			displayText.setText("");
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			displayText.setText(inputText.substring(0, inputText.length()));
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			displayText.setText(inputText.substring(0, 4) + 
					"  " + inputText.substring(4, inputText.length()));
			break;
		case 9:
		case 10:
		case 11:
		case 12:
			displayText.setText(inputText.substring(0, 4) + 
					"  " + inputText.substring(4, 8) +
					"  " + inputText.substring(8, inputText.length()));
			break;
		case 13:
		case 14:
		case 15:
		case 16:
			displayText.setText(inputText.substring(0, 4) + 
					"  " + inputText.substring(4, 8) +
					"  " + inputText.substring(8, 12) +
					"  " + inputText.substring(12, inputText.length()));
			break;
		}
		// Submit is enabled only at exactly 16 digits and delete only when something is typed;
		// each also switches its drawable.
		if(inputText.length() == 16){
			submitButton.setEnabled(true);
			submitButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.search2));
		}else{
			submitButton.setEnabled(false);
			submitButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.search1));
		}
		if(inputText.length() == 0){
			backButton.setEnabled(false);
			backButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.del1));
		}else{
			backButton.setEnabled(true);
			backButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.del2));
		}
	}
	private void setupDigitButtons(){
		for(int i = 0; i < digitButtons.length; ++i){
			digitButtons[i].setOnClickListener(digitClickListener);
		}
		for(int i = 0; i < digitButtons.length; ++i){
			// Swaps the key background on press and release; returning false lets the click
			// listener still handle the tap.
			digitButtons[i].setOnTouchListener(new View.OnTouchListener() { 
				public boolean onTouch(View view, MotionEvent event) { 
					if (event.getAction() == MotionEvent.ACTION_DOWN) { 
						((Button)view).setBackgroundResource(R.drawable.btn_keyboard_key_trans_pressed);
				    }
				    else if (event.getAction() == MotionEvent.ACTION_UP) {
				    	((Button)view).setBackgroundResource(R.drawable.btn_keyboard_key_trans_normal);
				    }
					return false;
				}
			});
		}
	}
    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the saved language index (default 0) from the language_choice preferences. It then
        // wraps the base context in that locale from AppGlobals.supportedLocales before the
        // activity uses it.
        SharedPreferences sharedPref = newBase.getSharedPreferences(
        		"language_choice", Context.MODE_PRIVATE);
    	int language = sharedPref.getInt("id", 0);
    	Context languageContext = LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[language]);
        super.attachBaseContext(languageContext);
    }
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.keyinput_layout);
        this.context = this;
        
        // Only when AppGlobals.initialized is set are the views and listeners set up. Otherwise the
        // activity opens InitialLogoActivity and finishes, leaving those fields unset.
        if(AppGlobals.initialized){
        EventLogger.log("hook",context);
        this.inputText = "";
        
        displayText = findViewById(R.id.txtLabelNo1);
        
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setEnabled(false);
        
        backButton = findViewById(R.id.btnBack);
        backButton.setEnabled(false);
        
        digitButtons[0] = findViewById(R.id.btnNO0);
        digitButtons[1] = findViewById(R.id.btnNO1);
        digitButtons[2] = findViewById(R.id.btnNO2);
        digitButtons[3] = findViewById(R.id.btnNO3);
        digitButtons[4] = findViewById(R.id.btnNO4);
        digitButtons[5] = findViewById(R.id.btnNO5);
        digitButtons[6] = findViewById(R.id.btnNO6);
        digitButtons[7] = findViewById(R.id.btnNO7);
        digitButtons[8] = findViewById(R.id.btnNO8);
        digitButtons[9] = findViewById(R.id.btnNO9);
        
        barcodeImage = findViewById(R.id.imgBarcode);
        this.context = this;
        this.serviceClient = new ReportClient(this.context);
        
        setupDigitButtons();	        
        
        backButton.setOnClickListener(backClickListener);
        backButton.setOnLongClickListener(backLongClickListener);
        // Press feedback for delete; returning false keeps click and long-click handling working.
        backButton.setOnTouchListener(new View.OnTouchListener() { 
			public boolean onTouch(View view, MotionEvent event) { 
				if (event.getAction() == MotionEvent.ACTION_DOWN) { 
					((ImageButton)view).setBackgroundResource(R.drawable.del3);
			    }
			    else if (event.getAction() == MotionEvent.ACTION_UP) {
			    	((ImageButton)view).setBackgroundResource(R.drawable.del1);
			    }
				return false;
			}
		});
        
        submitButton.setOnClickListener(submitClickListener);
        submitButton.setOnTouchListener(new View.OnTouchListener() { 
			public boolean onTouch(View view, MotionEvent event) { 
				if (event.getAction() == MotionEvent.ACTION_DOWN) { 
					((ImageButton)view).setBackgroundResource(R.drawable.search3);
			    }
			    else if (event.getAction() == MotionEvent.ACTION_UP) {
			    	((ImageButton)view).setBackgroundResource(R.drawable.search1);			    	
			    }
				return false;
			}
		});
        
        // The handler is created here, on the main thread, so changeState's messages are handled
        // there; it exists only on this initialized path.
        this.createHandler();
        
        String language = context.getResources().getConfiguration().locale.getLanguage();
        String country = context.getResources().getConfiguration().locale.getCountry();
        
        barcodeImage.setBackgroundResource(R.drawable.barcode_c_233x119);
        }else {
        	Intent intent = new Intent();
    		intent.setClass(KeyInPutActivity.this, InitialLogoActivity.class);
            startActivity(intent);
            finish();
        }        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens TouchActivity and finishes this screen, then still passes the key to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
    		intent.setClass(KeyInPutActivity.this, TouchActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }    
    @Override
    protected void onRestart() {
    	// Any return to this screen after it was stopped sends the user to TouchActivity instead
    	// of the keypad.
    	super.onRestart();
    	Intent intent = new Intent();
		intent.setClass(KeyInPutActivity.this, TouchActivity.class);
        startActivity(intent);
        finish();
    }    
    /**
     * Set by the first back press on the progress dialog and cleared 2000 ms later.
     */
    boolean backPressed = false;
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener(){
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// A second back press within 2000 ms of the first ends the whole process with
			// System.exit; the first press only shows a toast and sets the flag.
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
				if(backPressed){
					System.exit(0);
				}
				backPressed = true;
				Toast.makeText(KeyInPutActivity.this.getApplication(), getString(R.string.dialog_processback), Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {
				            @Override
				            public void run() {
				            	backPressed = false;
				            }
				    }, 2000);
			}
			return false;
		}    	
    };
    
}
