/*
 * Entry screen that shows the app name with its version and prefills the two credential fields
 * with fixed text. Pressing enter only checks for a network connection, then opens the device list
 * and finishes. The menu exit item and a confirmed back press both kill the app's own process.
 * onCreate relaxes the main thread's StrictMode policy before the layout is set.
 */
package com.lanmevia.solar.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevia.solar.util.NetHelper;
import com.lanmevia.solar.view.R;

public class ActivityLogin extends Activity implements View.OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		// permitAll stops StrictMode from flagging disk or network access made later on this main
		// thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);			
		
		setContentView(R.layout.activity_login_new);
		setupView();
	}
	
	private void setupView(){
		TextView tv = (TextView)findViewById(R.id.activitylogin_title);
		tv.setText(getResources().getString(R.string.app_name)+" V"+getVersionName());
		
		((TextView)findViewById(R.id.activitylogin_edittext_username)).setText("admin");
		((TextView)findViewById(R.id.activitylogin_edittext_password)).setText("admin");
		
		// Only the enter button is wired; onClick does not read the two prefilled fields.
		findViewById(R.id.activitylogin_imagebutton_enter).setOnClickListener(this);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.menu_login, menu);		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		if(item.getItemId() == R.id.login_exit){
				// Killing its own process ends the whole app at once rather than finishing only
				// this activity.
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);		
				
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The zero repeat count keeps a held back key from stacking several exit dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog exitDialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getText(R.string.common_exit))
					.setMessage(getResources().getText(R.string.common_exit_msg))
					.setPositiveButton(getResources().getText(R.string.common_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Clears all notifications this app has posted, then
											// finishes and kills the process.
											NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
											nm.cancelAll();
											ActivityLogin.this.finish();
											int pid = android.os.Process.myPid();
											android.os.Process.killProcess(pid);											
										}
									})
					.setNegativeButton(
							getResources().getText(R.string.common_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create();
			exitDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
	
	private String getVersionName(){
		// Shown if the package lookup throws; otherwise it is replaced by the installed
		// versionName.
		String version = "0.9";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	@Override
	public void onClick(View v) {
		
		
		if(v.getId()==R.id.activitylogin_imagebutton_enter){
			// With no connection, the user stays here with a toast. Otherwise this activity
			// finishes after starting the device list, so back from the list does not return here.
			boolean isNetConnect = NetHelper.isHavNetworkConnected(this);
	  		if(!isNetConnect){
	  			String str = getResources().getString(R.string.login_notConnected);
		  		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(this,ActivityDeviceList.class);
				startActivity(intent);
				finish();
			}
		}
		
	}
	
}
