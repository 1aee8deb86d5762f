/*
 * Lists every analog signal of the current device as a numbered row and refreshes the values over
 * Modbus TCP. The rows are built once from the device's signals, with placeholder values. The
 * refresh button sends a read request through the shared TCP service with this fragment as
 * callback and spins the button while it waits. After a good decode, each signal's cached value is
 * copied back into its row; onResume does the same, so rows show the last data read before any new
 * request.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevia.solar.device.SolarAnalogSignal;
import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.modbus.ModbusHelper;
import com.lanmevia.solar.view.R;
import com.lanmevia.solar.view.activity.ActivityDeviceList;
import com.lanmevia.solar.view.activity.ISolarTask;
import com.lanmevia.solar.view.activity.SolarSendResult;
import com.lanmevia.solar.view.activity.SolarTcpDataService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FragmentData extends Fragment implements View.OnClickListener,
		ISolarTask {

	private ImageView btRefresh;
	private View view;
	private ListView lv;
	TextView textviewUpdatetime;
	private TextView txtDeviceName;
	private Context mContext;

	/**
	 * Each row maps the four adapter keys to strings, and rows are edited in place and the adapter
	 * notified, so the list keeps its order.
	 */
	List<TreeMap<String, String>> dataSource = new LinkedList<TreeMap<String, String>>();
	SimpleAdapter simpleAdapter = null;

	Animation anim = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_data, container, false);
		mContext = getActivity();

		lv = (ListView) view.findViewById(R.id.datalist);
		textviewUpdatetime = (TextView) view.findViewById(R.id.update_time);

		anim = AnimationUtils.loadAnimation(getActivity(), R.anim.refreshanim);

		txtDeviceName = (TextView) view.findViewById(R.id.nav_name);
		txtDeviceName.setText(SolarDevice.getInstance().getDeviceName());

		view.findViewById(R.id.nav_back).setOnClickListener(this);

		btRefresh = (ImageView) view.findViewById(R.id.nav_refresh);
		btRefresh.setOnClickListener(this);

		Map<Integer, SolarAnalogSignal> analogs = SolarDevice.getInstance().getSignals();

		simpleAdapter = new SimpleAdapter(getActivity().getApplicationContext(),
				dataSource, R.layout.fragment_data_list_item, new String[] {
						"itemsn", "itemaddress", "itemtitle", "itemtext" }, new int[] {
						R.id.fragment_data_list_item_sn,
						R.id.fragment_data_list_item_address,
						R.id.fragment_data_list_item_title,
						R.id.fragment_data_list_item_text });
		lv.setAdapter(simpleAdapter);
		// Serial numbers follow the map's iteration order from 1, so three signals get 1, 2 and 3;
		// the address is kept as text so refreshData can look the signal up again.
		int vSerial = 1;
		dataSource.clear();
		for (SolarAnalogSignal element : analogs.values()) {
			TreeMap<String, String> listItem = new TreeMap<String, String>();

			listItem.put("itemsn", vSerial + "");
			listItem
					.put("itemaddress", String.valueOf(element.address));
			listItem.put("itemtitle", element.name);
			// A placeholder until refreshData runs in onResume, which follows view creation.
			listItem.put("itemtext", "0");
			dataSource.add(listItem);

			vSerial++;
		}
		simpleAdapter.notifyDataSetChanged();
		textviewUpdatetime.setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nav_back) {
			Intent intent = new Intent(getActivity(), ActivityDeviceList.class);
			startActivity(intent);
			getActivity().finish();
		} else if (v.getId() == R.id.nav_refresh) {
			int mbAddress = SolarDevice.getInstance().getMbAddress();
			byte[] adu = ModbusHelper.exReadData(mbAddress);
			int result = SolarTcpDataService.getInstance().sendModbusRequest(adu,
					FragmentData.this);
			// SUCCESS also covers a request that is waiting for the connection to open, so the
			// spinner also runs while connecting.
			if (result == SolarSendResult.SUCCESS) {
				btRefresh.startAnimation(anim);
			} else if (result == SolarSendResult.FAIL_NOTENABLE) {
				Toast.makeText(mContext, R.string.common_send_busy,
						Toast.LENGTH_SHORT).show(); 
			} else {
				Toast.makeText(mContext, R.string.common_send_failed,
						Toast.LENGTH_SHORT).show(); 
			}
			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		btRefresh.clearAnimation();
		refreshData();
	}
	
	public void triggerRefresh() {
		// Goes through onClick, so a triggered refresh gets the same result handling as a tap.
		btRefresh.performClick();
	}

	private void refreshData() {
		for (TreeMap<String, String> data : dataSource) {
			SolarDevice device = SolarDevice.getInstance();
			data.put("itemtext",
					device.getSignal(Integer.parseInt(data.get("itemaddress"))).val);
		}
		simpleAdapter.notifyDataSetChanged();

		String txt = SolarDevice.getInstance().getUpdateTime();
		if (txt == null) {
			textviewUpdatetime.setText(R.string.common_nodata);
		} else {
			textviewUpdatetime.setText(getResources().getString(
					R.string.common_updatetime)
					+ txt);
		}
	}

	@Override
	public void onResponse(int result) {
		btRefresh.clearAnimation();
		// Only a decode result of 4 reloads the rows, and -1 is what the TCP service passes when
		// decoding throws; any other result just stops the spinner.
		if (result == 4) {
			refreshData();
		} else if (result == -1) {
			Toast.makeText(mContext, R.string.common_decode_failed,
					Toast.LENGTH_SHORT).show(); 
		}
	}

	@Override
	public void onTimeout(int type) {
		btRefresh.clearAnimation();
		// Type 1 comes from a closed connection or a send that fails right after connecting, type
		// 2 from the TCP service's 4.5 s receive timeout; either one stops the spinner first.
		if (type == 1) {
			Toast.makeText(mContext, R.string.common_connect_timeout,
					Toast.LENGTH_SHORT).show(); 
		} else if (type == 2) {
			Toast.makeText(mContext, R.string.common_recieve_timeout,
					Toast.LENGTH_SHORT).show(); 
		}
		
	}
}
