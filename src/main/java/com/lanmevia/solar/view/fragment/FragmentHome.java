/*
 * Shows live readings for the selected solar device. The first time the fragment resumes, it sends
 * a Modbus read for the device's address through the shared TCP service. It spins the refresh icon
 * until the service calls back onResponse or onTimeout. Each resume reloads the energy price from
 * preferences and redraws the grid from the device singleton's signal list. setSignal depends on
 * view, set in onCreateView, and on priceFactor, set by initPriceFactor.
 */
package com.lanmevia.solar.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevia.solar.device.SolarAnalogSignal;
import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.modbus.ModbusHelper;
import com.lanmevia.solar.util.PreferencesUtils;
import com.lanmevia.solar.view.R;
import com.lanmevia.solar.view.activity.ActivityDeviceList;
import com.lanmevia.solar.view.activity.Const;
import com.lanmevia.solar.view.activity.ISolarTask;
import com.lanmevia.solar.view.activity.SolarSendResult;
import com.lanmevia.solar.view.activity.SolarTcpDataService;

import java.text.DecimalFormat;

public class FragmentHome extends Fragment implements View.OnClickListener, ISolarTask {

	/**
	 * Makes the automatic request happen once per fragment instance; later resumes only redraw the
	 * values already held by the singleton.
	 */
	private boolean firstRunning = true;
	private Context mContext;
	private TextView txtDeviceName;
	private ImageView btRefresh;
	DecimalFormat formatTwo = new DecimalFormat("######0.00");
	DecimalFormat formatThree = new DecimalFormat("######0.000");
	/**
	 * Multiplier turning an energy figure into money; it stays 1.0 until a stored price parses.
	 */
	private double priceFactor = 1.0;
	Animation anim = null;
	
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_home, container, false);
		mContext = getActivity();
		anim = AnimationUtils.loadAnimation(getActivity(), R.anim.refreshanim);
		view.findViewById(R.id.nav_back).setOnClickListener(this);
		txtDeviceName = ((TextView)view.findViewById(R.id.nav_name));
		txtDeviceName.setText(SolarDevice.getInstance().getDeviceName());
		btRefresh = ((ImageView)view.findViewById(R.id.nav_refresh));
		btRefresh.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stops a spinner still running from before the pause, since the icon is otherwise cleared
		// only by a callback.
		btRefresh.clearAnimation();
		initPriceFactor();
		// Draws the cached values first, so the screen is filled before any reply arrives.
		setSignal();
		// 只在第一次运行时刷新数据
		if (firstRunning) {
			firstRunning = false;
			btRefresh.performClick();
		}
	}

	/**
	 * Goes through onClick, so outside callers get the same spinner and toasts as a tap.
	 */
	public void triggerRefresh() {
		btRefresh.performClick();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nav_refresh) {
			int address = SolarDevice.getInstance().getMbAddress();
			byte[] adu = ModbusHelper.exReadData(address);
			int result = SolarTcpDataService.getInstance().sendModbusRequest(adu, this);
			// Result codes from sendModbusRequest: 0 means sent and the spinner runs until
			// onResponse or onTimeout, 1 means busy, anything else means failed.
			if (result == SolarSendResult.SUCCESS) {
				btRefresh.startAnimation(anim);
			} else if (result == SolarSendResult.FAIL_NOTENABLE) {
				Toast.makeText(mContext, R.string.common_send_busy, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, R.string.common_send_failed, Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.nav_back){
			// Opens the device list and finishes the host activity, so back does not return here.
			Intent intent = new Intent(getActivity(),ActivityDeviceList.class);
			startActivity(intent);
			getActivity().finish();
		}
	}

	/**
	 * 刷新界面上的数据显示
	 */
	private void setSignal(){
		String currency = getActivity().getResources().getString(R.string.common_currency);
		// The signal list must hold at least 20 entries, or get throws before anything is drawn.
		SolarAnalogSignal signal = SolarDevice.getInstance().getSignals().get(19);
		((TextView)view.findViewById(R.id.col00)).setText(signal.val);
		
		signal = SolarDevice.getInstance().getSignals().get(13);
		((TextView)view.findViewById(R.id.col01)).setText(signal.val+" "+signal.unit);
		
		signal = SolarDevice.getInstance().getSignals().get(16);
		((TextView)view.findViewById(R.id.col10)).setText(signal.val+" "+signal.unit);
		// The value must be numeric text; parseDouble throws here and nothing catches it. For
		// example, val "250" with priceFactor 0.5 shows "125.00", and 250/1000*0.997 = 0.24925
		// shows "0.249 t".
		double data = Double.parseDouble(signal.val);
		((TextView)view.findViewById(R.id.col20)).setText(currency+" "+formatTwo.format(data*priceFactor));
		((TextView)view.findViewById(R.id.col30)).setText(formatThree.format(data/1000 * 0.997)+" t");
		
		signal = SolarDevice.getInstance().getSignals().get(17);
		((TextView)view.findViewById(R.id.col11)).setText(signal.val+" "+signal.unit);
		data = Double.parseDouble(signal.val);
		((TextView)view.findViewById(R.id.col21)).setText(currency+" "+formatTwo.format(data*priceFactor));
		((TextView)view.findViewById(R.id.col31)).setText(formatThree.format(data/1000 * 0.997)+" t");
		
	}
	
	/**
	 * 初始化能源价格
	 */
	private void initPriceFactor(){
		try {
			String factor = PreferencesUtils.getSharePreStr(getActivity().getApplicationContext(), Const.PRICE_OF_ENERGY);
			// A stored value of "nil" means no price was set. Any exception, such as unparsable
			// text, leaves priceFactor at its previous value.
			if (factor.equals("nil")) {
				priceFactor = 1;
			} else {
				priceFactor = Double.parseDouble(factor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onResponse(int code) {
		btRefresh.clearAnimation();
		// Only code 4 redraws. Codes other than 4 and -1 just stop the spinner silently.
		if (code == 4) {
			setSignal();
		} else if (code == -1) {
			Toast.makeText(mContext, R.string.common_decode_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onTimeout(int type) {
		btRefresh.clearAnimation();
		// Types other than 1 and 2 stop the spinner with no message.
		if (type == 1) {
			Toast.makeText(mContext, R.string.common_connect_timeout, Toast.LENGTH_SHORT).show();
		} else if (type == 2) {
			Toast.makeText(mContext, R.string.common_recieve_timeout, Toast.LENGTH_SHORT).show();
		}
	}
	
	

}
