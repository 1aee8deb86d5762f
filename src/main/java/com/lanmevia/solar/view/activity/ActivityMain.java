/*
 * Runs the four-tab main screen for the device picked before it. The launch extras (ip, mac,
 * module id) set up the SolarDevice singleton and point the TCP and UDP data services at that IP;
 * with no "ip" extra the activity finishes at once. A ViewPager holds the home, data, alert and
 * setting fragments, and each tab icon switches to its selected drawable when its page is shown.
 * While the activity is resumed and the auto-refresh preference is on, a Handler loop asks the
 * home or data fragment to refresh every 5 seconds. On creation it may query the Wi-Fi module's
 * baud rate over UDP, depending on first-run and per-device flags stored in preferences, and it
 * watches screen off/on broadcasts.
 */
package com.lanmevia.solar.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.util.NetHelper;
import com.lanmevia.solar.util.PreferencesUtils;
import com.lanmevia.solar.view.R;
import com.lanmevia.solar.view.fragment.FragmentAlert;
import com.lanmevia.solar.view.fragment.FragmentData;
import com.lanmevia.solar.view.fragment.FragmentHome;
import com.lanmevia.solar.view.fragment.FragmentSetting;

import java.util.ArrayList;

public class ActivityMain extends FragmentActivity {

	private ArrayList<Fragment> fragmentsList;
	private ImageView imageTabMain;
	private ImageView imageTabData;
	private ImageView imageTabAlert;
	private ImageView imageTabSetting;
	private ViewPager mPager;

	/**
	 * Indexed by pager position 0–3 and filled in setupViews; onPageSelected relies on it sharing
	 * its order with mThumbIds and mThumbIds_sel.
	 */
	private ImageView[] imageViewList = new ImageView[] { null, null, null, null };

	/**
	 * Unselected and selected tab drawables, index-aligned with imageViewList and with the
	 * fragment order home, data, alert, setting.
	 */
	private Integer[] mThumbIds = { R.drawable.home, R.drawable.realtime, R.drawable.alarm, R.drawable.setting, };
	private Integer[] mThumbIds_sel = { R.drawable.home_sel, R.drawable.realtime_sel, R.drawable.alarm_sel, R.drawable.setting_sel, };

	private BroadcastReceiver offScreen;
	private BroadcastReceiver onScreen;

	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = ActivityMain.this;
		setContentView(R.layout.activity_main);
		Bundle bundle = getIntent().getExtras();
		// Without an "ip" extra there is no device to talk to, so the else branch closes the
		// activity before any views, receivers or services are set up.
		if (bundle != null && bundle.getString("ip") != null) {
			/* 有数据则进行相应处理 */
			String mIP = bundle.getString("ip");
			String moduleId = bundle.getString("moduleid_");

			SolarDevice device = SolarDevice.getInstance();
			// The singleton gets the mac first, then the name and IP; setSlaveIdByName runs last,
			// once those values are stored.
			device.init(this, bundle.getString("mac_"));
			device.setDeviceName(moduleId);
			device.setIp(mIP);
			device.setSlaveIdByName();

			// setupViews creates mPager and fragmentsList, which onResume, send() and the page
			// listener all read.
			setupViews();
			setupAndroidBroadcast();

			SolarTcpDataService.getInstance().setmIP(mIP);
			SolarUdpDataService.getInstance().setmIP(mIP);
			// Both services receive the same IP, but only the UDP one is initialised here, because
			// checkDevice may use it right away for the baud-rate query.
			SolarUdpDataService.getInstance().init();
			checkDevice(device.getMac());

		} else {
			finish();
		}
	}

	/**
	 * 定时刷新数据
	 */
	Handler handler = new Handler();
	/**
	 * Each run triggers one refresh and then posts itself again 5000 ms later, so the loop keeps
	 * going until removeCallbacks cancels it in onPause or on a page change.
	 */
	Runnable timedTask = new Runnable() {

		@Override
		public void run() {
			send();
			handler.postDelayed(timedTask, 5000);
		}
	};

	private void send() {

		// Only pages 0 and 1 refresh, and the casts depend on the fragment order set in
		// setupViews; the alert and setting pages do nothing here.
		int index = mPager.getCurrentItem();
		if (index == 0) {
			FragmentHome fHome = (FragmentHome) fragmentsList.get(0);
			fHome.triggerRefresh();
		} else if (index == 1) {
			FragmentData fData = (FragmentData) fragmentsList.get(1);
			fData.triggerRefresh();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		int index = mPager.getCurrentItem();
		System.out.println("当前页：" + index);
		// After a resume the first refresh comes 3500 ms later and the loop then repeats every
		// 5000 ms. It starts only on the home or data page with auto-refresh enabled.
		if ((index == 0 || index == 1)
				&& PreferencesUtils.getSharePreBoolean(mContext.getApplicationContext(), Const.AUTO_REFRESH_DATA)) {
			handler.postDelayed(timedTask, 3500);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes any pending run so no refresh fires while the screen is hidden; onResume starts
		// it again.
		handler.removeCallbacks(timedTask);
	}

	/**
	 * Each tab button carries its page index; a click scrolls the pager with animation, and that
	 * fires onPageSelected, which updates the icons.
	 */
	public class TabOnClickListener implements View.OnClickListener {
		private int index = 0;

		public TabOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {

			mPager.setCurrentItem(index, true);
		}

	}

	class ContentPageChangeListener implements ViewPager.OnPageChangeListener {
		private long refreshTick = 0;

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * All four icons are reset, then the chosen one is marked. With auto-refresh on, the
		 * pending run is cancelled and restarted after 2000 ms only for pages 0 or 1. For example,
		 * moving from data (1) to alert (2) stops the loop, and going back to home (0) resumes it
		 * 2 s later. With auto-refresh off the loop is left alone.
		 */
		public void onPageSelected(int position) {
			for (int i = 0; i < 4; i++) {
				imageViewList[i].setBackgroundResource(mThumbIds[i]);

			}
			imageViewList[position].setBackgroundResource(mThumbIds_sel[position]);
			if (PreferencesUtils.getSharePreBoolean(mContext.getApplicationContext(), Const.AUTO_REFRESH_DATA)) {
				handler.removeCallbacks(timedTask);
				if (position == 0 || position == 1) {
					handler.postDelayed(timedTask, 2000);
				}
			}
		}

	}

	private void setupViews() {

		findViewById(R.id.activitymain_tab_home).setOnClickListener(new TabOnClickListener(0));
		findViewById(R.id.activitymain_tab_data).setOnClickListener(new TabOnClickListener(1));
		findViewById(R.id.activitymain_tab_alert).setOnClickListener(new TabOnClickListener(2));
		findViewById(R.id.activitymain_tab_setting).setOnClickListener(new TabOnClickListener(3));

		imageTabMain = (ImageView) findViewById(R.id.main_tab_home);
		imageTabData = (ImageView) findViewById(R.id.main_tab_data);
		imageTabAlert = (ImageView) findViewById(R.id.main_tab_alert);
		imageTabSetting = (ImageView) findViewById(R.id.main_tab_setting);

		imageViewList[0] = imageTabMain;
		imageViewList[1] = imageTabData;
		imageViewList[2] = imageTabAlert;
		imageViewList[3] = imageTabSetting;

		mPager = (ViewPager) findViewById(R.id.main_fragmentContent);
		// The order of additions sets the page indexes used by send(), the tab listeners and the
		// icon arrays.
		fragmentsList = new ArrayList<Fragment>();

		Fragment fragmentHome = new FragmentHome();
		fragmentsList.add(fragmentHome);

		Fragment fragmentData = new FragmentData();
		fragmentsList.add(fragmentData);

		Fragment fragmentAlert = new FragmentAlert();
		fragmentsList.add(fragmentAlert);

		Fragment fragmentSetting = new FragmentSetting();
		fragmentsList.add(fragmentSetting);

		mPager.setAdapter(new SolarFragmentPagerAdapter(getSupportFragmentManager()));
		mPager.setOnPageChangeListener(new ContentPageChangeListener());
		mPager.setCurrentItem(0);
	}

	/**
	 * Count and pages come straight from fragmentsList, so a new page must be added there and to
	 * both icon arrays.
	 */
	class SolarFragmentPagerAdapter extends FragmentPagerAdapter {

		public SolarFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragmentsList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentsList.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Back opens the device list and finishes this screen, consuming the event; onDestroy then
		// closes the UDP actions. Other keys get the default handling.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(ActivityMain.this, ActivityDeviceList.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class backOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			SolarUdpDataService.getInstance().closeActions();
			finish();
			Intent intent = new Intent(ActivityMain.this, ActivityDeviceList.class);
			startActivity(intent);
		}

	}

	/**
	 * Screen on/off broadcasts are registered at runtime here. The null checks in onDestroy cover
	 * the path where onCreate finished without registering them.
	 */
	private void setupAndroidBroadcast() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		offScreen = new ScreenOffBroadcastReciever();
		registerReceiver(offScreen, filter);

		IntentFilter filter1 = new IntentFilter(Intent.ACTION_SCREEN_ON);
		onScreen = new ScreenOnBroadcastReciever();
		registerReceiver(onScreen, filter1);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs on every destruction, including the back-key path and the screen-on jump to login.
		SolarUdpDataService.getInstance().closeActions();
		if (onScreen != null) {
			unregisterReceiver(onScreen);
		}
		if (offScreen != null) {
			unregisterReceiver(offScreen);
		}
	}

	public class ScreenOffBroadcastReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Turning the screen off closes the TCP service's actions.
			SolarTcpDataService.getInstance().closeActions();
		}
	}

	public class ScreenOnBroadcastReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// If NetHelper reports no network connection when the screen turns on, the app goes to
			// login and this screen closes.
			if (!NetHelper.isHavNetworkConnected(mContext)) {
				Intent mIntent = new Intent(context, ActivityLogin.class);
				ActivityMain.this.startActivity(mIntent);
				ActivityMain.this.finish();
			}

		}
	}

	/***************************** 首次启动 *****************************/

	/**
	 * 
	 * @Title: isAPPFirstRunning
	 * @Description:判断这个APP是不是第一次运行
	 * @return true:第一次运行;false:不是第一次运行
	 */
	private boolean isAPPFirstRunning() {
		// Starts as true, so if reading the preference throws, the app is treated as running for
		// the first time.
		boolean result = true;
		try {
			result = PreferencesUtils.getSharePreBoolean(getApplicationContext(), Const.APP_IS_FIRST_RUNNING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 
	 * @Title: setAPPHasRunning
	 * @Description:把这个APP设置为已经运行
	 */
	private void setAPPHasRunning() {
		PreferencesUtils.putSharePre(getApplicationContext(), Const.APP_IS_FIRST_RUNNING, false);
	}

	/**
	 * 
	 * @Title: isDeviceFirstConnect
	 * @Description:判断指定mac地址的设备，是不是第一次连接
	 * @param mac
	 * @return true:是第一次连接，false：不是第一次连接
	 */
	private boolean isDeviceFirstConnect(String mac) {
		// Per-device flags live in the "config" preferences, keyed by the mac itself; a missing
		// key gives true, so an unseen mac counts as a first connection, as does any exception.
		boolean result = true;
		try {
			SharedPreferences sp = getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
			result = sp.getBoolean(mac, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 
	 * @Title: setDeviceIsConnected
	 * @Description: 把指定mac地址的设备设置为已经连接
	 * @param mac
	 */
	private void setDeviceIsConnected(String mac) {
		try {
			SharedPreferences sp = getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			// Stores false under the mac, the same key isDeviceFirstConnect reads, so later
			// launches skip the first-connection prompt.
			edit.putBoolean(mac, false);
			edit.commit();
			edit.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkDevice(final String mac) {

		boolean baudRateCheck = PreferencesUtils.getSharePreBoolean(getApplicationContext(), Const.BAUD_RATE_INIT_CHECK);

		// On the app's first run, or when BAUD_RATE_INIT_CHECK is set, the check runs at once; the
		// first run also clears both flags. Otherwise only a first-time device asks the user: OK
		// runs the check and Cancel does nothing. A known device gets no check at all.
		if (isAPPFirstRunning() || baudRateCheck) {
			if (isAPPFirstRunning()) {
				setAPPHasRunning();
				PreferencesUtils.putSharePre(getApplicationContext(), Const.BAUD_RATE_INIT_CHECK, false);
			}
			checkBaudRate(mac);
		} else {
			if (isDeviceFirstConnect(mac)) {
				new AlertDialog.Builder(ActivityMain.this).setTitle(R.string.app_name).setMessage(R.string.activitymain_txt_device_connect_firsttime)
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								checkBaudRate(mac);

							}
						}).setNegativeButton(R.string.common_cancel, null).create().show();
			}
		}

	}

	private ProgressDialog progressDialog;

	private void checkBaudRate(final String mac) {
		// Shows an indeterminate, cancelable dialog; cancelling it closes the UDP actions and
		// shows a toast. Taps outside the dialog do not cancel it.
		progressDialog = ProgressDialog.show(mContext, null, this.getResources().getString(R.string.activitymain_txt_readconfig), true, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				SolarUdpDataService.getInstance().closeActions();
				Toast.makeText(mContext, R.string.common_cancel, Toast.LENGTH_SHORT).show();
			}
		});
		progressDialog.setCanceledOnTouchOutside(false);
		// Both callbacks dismiss the progress dialog before anything else.
		SolarUdpDataService.getInstance().getWifiModuleBaudrate(new ISolarUDPTask() {

			@Override
			public void onTimeout() {
				progressDialog.dismiss();
				Toast.makeText(mContext, R.string.activitymain_txt_readconfig_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(boolean s, String msg) {
				progressDialog.dismiss();
				// The reply must contain "NFC". substring(4) drops the first four characters and
				// the rest is split on commas, with field 0 taken as the baud rate; for example
				// "NFC,9600,N" gives params[0] = "9600".
				if (msg != null && msg.contains("NFC")) {
					String[] params = msg.substring(4).split(",");
					// The device is marked connected only after a parsed reply, so after a failed
					// or timed-out read the next launch prompts again.
					setDeviceIsConnected(mac);
					Toast.makeText(mContext, params[0], Toast.LENGTH_SHORT).show();
					SolarDevice.getInstance().setBaudrate(params[0]);
					// The baud rate is kept on the singleton and saved per device under the mac
					// and BAUD_RATE.
					PreferencesUtils.putSharePre(mContext, mac, Const.BAUD_RATE, params[0]);

					// Any rate other than "9600" only triggers a warning dialog that shows the
					// rate; the stored value stays as read.
					if (!params[0].equals("9600")) {
						String strMsg = String.format(getResources().getString(R.string.activitymain_txt_tip_baudrate_notmatch), params[0]);
						new AlertDialog.Builder(ActivityMain.this).setTitle(R.string.app_name).setMessage(strMsg)
								.setPositiveButton(R.string.common_ok, null).create().show();
					}
				} else {
					Toast.makeText(mContext, R.string.activitymain_txt_readconfig_failed, Toast.LENGTH_SHORT).show();
				}

			}

		});
	}
}
