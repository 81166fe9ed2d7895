/*
 * Hosts the upgrade dialogs. It is started with the extras uptips, newver and apkurl, stops
 * UpgradeService, publishes itself in the static field at, and passes the extras to UpdateManager,
 * which shows the prompt and later finishes this activity.
 */
package com.ralsadex.update;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

public class UpgradeActivity extends Activity {
	private static String TAG = "UpgradeActivity";

	private static String mUpTips = "";
	private static String mNewVer = "";
	private static String mApkURL = "";
	
	/**
	 * UpdateManager uses this to open the output file, launch the installer and finish the screen.
	 * It is assigned in onCreate before the manager is built.
	 */
	static Activity at = null;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stops the service that started this activity.
		stopService(new Intent(UpgradeActivity.this,com.ralsadex.update.UpgradeService.class));
	
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		at = this;
		
		// Without extras no dialog is shown and the activity stays open with nothing to do.
		if (bundle != null) {
			mUpTips = bundle.getString("uptips");
			mNewVer = bundle.getString("newver");
			mApkURL = bundle.getString("apkurl");
			
			Log.d(TAG,"mUpTips = " + mUpTips);
			Log.d(TAG,"mNewVer = " + mNewVer);
			Log.d(TAG,"mApkURL = " + mApkURL);
			
			UpdateManager updateManager = new UpdateManager(UpgradeActivity.this, mUpTips, mNewVer, mApkURL);
			updateManager.checkUpdateInfo();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();			
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();				
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
    
	protected static final int GET_DOWNLOAD_POSITION = 0;
	protected static final int GET_BTNOK_CLICK = 1;

}
