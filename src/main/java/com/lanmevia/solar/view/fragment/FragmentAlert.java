/*
 * Alert menu screen that shows the current device name and opens the real-time or history alert
 * screen from its two rows, while back returns to the device list.
 */
package com.lanmevia.solar.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.view.R;
import com.lanmevia.solar.view.activity.ActivityDeviceList;
import com.lanmevia.solar.view.activity.ActivityHistoryAlert;
import com.lanmevia.solar.view.activity.ActivityRealtimeAlert;

public class FragmentAlert extends Fragment implements View.OnClickListener {

	private View view;
	private TextView txtDeviceName;
	private long mLastClickTime = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_alert, container, false);

		view.findViewById(R.id.fragment_alert_row_realtime).setOnClickListener(
				this);
		view.findViewById(R.id.fragment_alert_row_history).setOnClickListener(
				this);
		// The name is read once when the view is built, so a rename made while this fragment stays
		// shown does not appear.
		txtDeviceName = (TextView) view.findViewById(R.id.nav_name);
		txtDeviceName.setText(SolarDevice.getInstance().getDeviceName());
		view.findViewById(R.id.nav_back).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {

		// ignore clicks that follow the previous one within a second
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return;
		}
		// Only accepted clicks reset the window, so taps at 0 ms, 600 ms and 1100 ms open screens
		// at 0 and 1100.
		mLastClickTime = SystemClock.elapsedRealtime();

		if (v.getId() == R.id.nav_back) {
			Intent intent = new Intent(getActivity(), ActivityDeviceList.class);
			startActivity(intent);
			// Starts a fresh device list and finishes the host activity instead of popping the
			// back stack.
			getActivity().finish();
		} else if (v.getId() == R.id.fragment_alert_row_realtime) {
			Intent intent = new Intent(getActivity(),
					ActivityRealtimeAlert.class);
			startActivity(intent);
		} else if (v.getId() == R.id.fragment_alert_row_history) {
			Intent intent = new Intent(getActivity(), ActivityHistoryAlert.class);
			startActivity(intent);
		}
	}

	
}
