/*
 * Lists the active digital alarm signals of the current device. send() builds a Modbus alert-read
 * request for the device's address and hands it to the TCP data service, with this activity as the
 * ISolarTask callback. A SUCCESS_02 response rebuilds the list from SolarDevice's digital signals.
 * The refresh icon spins from an accepted send until a response or a timeout clears it. With
 * auto-refresh on, a Handler loop sends every 5 seconds while the activity is resumed; otherwise
 * onResume sends once through the refresh button.
 */
package com.lanmevia.solar.view.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.device.SolarDigitalSignal;
import com.lanmevia.solar.modbus.ModbusHelper;
import com.lanmevia.solar.util.PreferencesUtils;
import com.lanmevia.solar.view.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ActivityRealtimeAlert extends Activity implements View.OnClickListener, ISolarTask {
	
	Context mContext;

	Animation anim = null;
	ImageView btRefresh;
	TextView textviewUpdatetime;// 更新时间
	TextView textviewNoAlarms;// 无告警提示
	private ListView lv;
	/**
	 * Rows for the SimpleAdapter; each map holds "itemsn" and "itemtext", the keys bound to the
	 * item's two text views.
	 */
	List<TreeMap<String, String>> dataSource;
	SimpleAdapter mSimpleAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alert_realtime);

		mContext = this;
		anim = AnimationUtils.loadAnimation(this, R.anim.refreshanim);

		lv = (ListView) findViewById(R.id.allist);
		textviewUpdatetime = (TextView) findViewById(R.id.fragmentalert_textview_update_time);
		textviewNoAlarms = (TextView) findViewById(R.id.fragmentalert_textview_noalarms);

		dataSource = new LinkedList<TreeMap<String, String>>();

		mSimpleAdapter = new SimpleAdapter(this, dataSource, R.layout.fragment_alert_list_item, new String[] { "itemsn", "itemtext" }, new int[] { R.id.fragmentalert_list_item_sn, R.id.fragmentalert_list_item_text });
		lv.setAdapter(mSimpleAdapter);
		
		findViewById(R.id.nav_back).setOnClickListener(this);
		btRefresh = (ImageView) findViewById(R.id.nav_refresh);
		btRefresh.setOnClickListener(this);
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Stops any spin left from before the pause and shows the last known update time before
		// new data comes in.
		btRefresh.clearAnimation();
		refreshTime();
		
		if (PreferencesUtils.getSharePreBoolean(mContext.getApplicationContext(), Const.AUTO_REFRESH_DATA)) {
			// handler.post sends at once and timedTask then repeats every 5000 ms; the
			// performClick branch sends only once through onClick.
			handler.post(timedTask);
		} else {
			btRefresh.performClick();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(timedTask);
	}

	private void refreshData() {

		// The list is rebuilt from scratch on each refresh, so it shows whatever signal values the
		// device singleton holds at that moment.
		dataSource.clear();

		int index = 1;

		Map<Integer, SolarDigitalSignal> digitals = SolarDevice.getInstance().getDigitalSignals();
		for (SolarDigitalSignal signal : digitals.values()) {
			// Only non-reserved signals whose value is 1 are listed; index numbers them from 1 in
			// map iteration order.
			if(!signal.reserved && signal.val == 1){
				TreeMap<String, String> map = new TreeMap<String, String>();
				map.put("itemsn", index + "");
				map.put("itemtext", signal.name + ":" + getResources().getString(R.string.common_activation));
				
				dataSource.add(map);
				index ++;
			}
		}

		// After refilling the list, the "no alarms" text is shown only when no signal qualified.
		mSimpleAdapter.notifyDataSetInvalidated();
		if (dataSource.size() < 1) {
			textviewNoAlarms.setVisibility(View.VISIBLE);
		} else {
			textviewNoAlarms.setVisibility(View.GONE);
		}

		refreshTime();

	}

	private void refreshTime() {
		String txt = SolarDevice.getInstance().getUpdateTime();
		// A null update time means no data has arrived yet, so the no-data text is shown instead.
		if (txt == null) {
			textviewUpdatetime.setText(R.string.common_nodata);
		} else {
			textviewUpdatetime.setText(getResources().getString(R.string.common_updatetime) + txt);
		}
	}
	
	//refresh
	Handler handler = new Handler();
	Runnable timedTask = new Runnable() {

		@Override
		public void run() {
			send();
			handler.postDelayed(timedTask, 5000);
		}
	};

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.nav_back) {
			finish();
		} else if (v.getId() == R.id.nav_refresh) {
			send();
		} 

	}

	@Override
	public void onResponse(int result) {
		 btRefresh.clearAnimation();
		
		// Only SUCCESS_02 refreshes the list and -1 shows the decode-failure toast; any other code
		// just stops the spin.
		if (result == SolarRecieveResult.SUCCESS_02) {
			refreshData();
		}else if (result == -1){
			Toast.makeText(mContext, R.string.common_decode_failed, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onTimeout(int type) {
		btRefresh.clearAnimation();
		
		// Type 1 is reported as a connect timeout and 2 as a receive timeout; other values only
		// stop the animation.
		if (type == 1) {
			Toast.makeText(mContext, R.string.common_connect_timeout, Toast.LENGTH_SHORT).show();
		} else if (type == 2) {
			Toast.makeText(mContext, R.string.common_recieve_timeout, Toast.LENGTH_SHORT).show();
		}

	}
	
	private void send(){
		
		int address = SolarDevice.getInstance().getMbAddress();
		byte[] adu = ModbusHelper.exReadAlert(address);
		int result = SolarTcpDataService.getInstance().sendModbusRequest(adu, this);
		// The animation starts only if the service accepted the request. FAIL_NOTENABLE shows the
		// busy message and every other code shows the generic send failure.
		if (result == SolarSendResult.SUCCESS) {
			btRefresh.startAnimation(anim);
		} else if (result == SolarSendResult.FAIL_NOTENABLE) {
			Toast.makeText(mContext, R.string.common_send_busy, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, R.string.common_send_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	

}
