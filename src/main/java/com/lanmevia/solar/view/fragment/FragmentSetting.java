/*
 * Shows and edits the settings of the solar device held in the SolarDevice singleton, and sends
 * commands to it. Name and baud-rate changes go over SolarUdpDataService and report back through
 * ISolarUDPTask callbacks. Modbus commands (power, clearing, slave ID) go over SolarTcpDataService
 * after a confirmation dialog, and report back through this fragment's own onResponse and
 * onTimeout. Price and the three option checkboxes are kept only in shared preferences. Every
 * network action shows a progress dialog stored in one shared field, which the matching callback
 * later dismisses.
 */
package com.lanmevia.solar.view.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.modbus.ModbusHelper;
import com.lanmevia.solar.util.PreferencesUtils;
import com.lanmevia.solar.view.R;
import com.lanmevia.solar.view.activity.ActivityDeviceList;
import com.lanmevia.solar.view.activity.ActivityInvertorEnable;
import com.lanmevia.solar.view.activity.ActivityLogin;
import com.lanmevia.solar.view.activity.Const;
import com.lanmevia.solar.view.activity.ISolarTask;
import com.lanmevia.solar.view.activity.ISolarUDPTask;
import com.lanmevia.solar.view.activity.SolarSendResult;
import com.lanmevia.solar.view.activity.SolarTcpDataService;
import com.lanmevia.solar.view.activity.SolarUdpDataService;

/**
 * Acts as the click listener for every button in its layout and as the ISolarTask callback for
 * Modbus requests sent through sendData.
 */
public class FragmentSetting extends Fragment implements View.OnClickListener,
		ISolarTask {

	/**
	 * Set to the host activity in onCreateView and used for dialogs, toasts and preferences
	 * afterwards.
	 */
	private Context mContext;
	/**
	 * Holds whichever progress dialog was shown last; each network callback dismisses the dialog
	 * this field holds at that moment, not necessarily the one its own request opened.
	 */
	ProgressDialog progressDialog;

	/**
	 * Time in elapsedRealtime milliseconds of the last click that was accepted, used by onClick to
	 * drop rapid repeat clicks.
	 */
	private long mLastClickTime = 0;
	private CheckBox checkboxInit;
	private CheckBox checkboxAutoSlaveId;
	private CheckBox checkboxAutoRefresh;
	private TextView txtDeviceName;
	private TextView txtDeviceAddress;
	private TextView txtPrice;
	private TextView txtBaudrate;

	/**
	 * Created in onCreateView on the UI thread; only message 1, posted after a baud-rate change,
	 * is handled.
	 */
	private Handler handler;

	/**
	 * Binds every button to this fragment as click listener; the values shown are filled in later
	 * by init from onResume, not here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContext = getActivity();
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);

		txtDeviceAddress = (TextView) view
				.findViewById(R.id.fragment_setting_textview_address);
		txtDeviceName = (TextView) view
				.findViewById(R.id.fragment_setting_textview_moduleid);
		txtPrice = (TextView) view
				.findViewById(R.id.fragmentsetting_textview_price);
		txtBaudrate = (TextView) view
				.findViewById(R.id.fragmentsetting_textview_baudrate);
		checkboxInit = (CheckBox) view
				.findViewById(R.id.fragmentsetting_checkbox_checkinit);
		checkboxAutoSlaveId = (CheckBox) view
				.findViewById(R.id.fragmentsetting_checkbox_autoslaveid);
		checkboxAutoRefresh = (CheckBox) view
				.findViewById(R.id.fragmentsetting_checkbox_autorefresh);

		view.findViewById(R.id.fragmentsetting_button_price)
				.setOnClickListener(this);
		view.findViewById(R.id.fragment_setting_button_address)
				.setOnClickListener(this);
		view.findViewById(R.id.fragment_setting_button_moduleid)
				.setOnClickListener(this);
		view.findViewById(R.id.fragmentsetting_button_poweron)
				.setOnClickListener(this);
		view.findViewById(R.id.fragmentsetting_button_poweroff)
				.setOnClickListener(this);
		view.findViewById(R.id.fragment_setting_button_cleartotalenergy)
				.setOnClickListener(this);
		view.findViewById(R.id.fragment_setting_button_clearAlerm)
				.setOnClickListener(this);
		view.findViewById(R.id.fragment_setting_button_invertor_enable)
				.setOnClickListener(this);
		view.findViewById(R.id.fragmentsetting_button_baudrate)
				.setOnClickListener(this);
		view.findViewById(R.id.fragmentsetting_button_init).setOnClickListener(
				this);
		view.findViewById(R.id.fragmentsetting_button_autoslaveid)
				.setOnClickListener(this);
		view.findViewById(R.id.fragmentsetting_button_autorefresh)
				.setOnClickListener(this);
		view.findViewById(R.id.nav_back).setOnClickListener(this);

		// Must exist before any baud-rate change succeeds, since that path posts a delayed message
		// to it.
		handler = new MyHandle();
		return view;
	}

	/**
	 * Routes each click by view ID; the three checkbox rows flip their box and save the new state,
	 * nav_back leaves for the device list, and the rest open a dialog or send a command.
	 */
	@Override
	public void onClick(View v) {
		// Clicks closer than 600 ms to the last accepted one are ignored; e.g. accepted at 1000
		// ms, a click at 1400 ms is dropped and one at 1700 ms is handled. Dropped clicks do not
		// move the timestamp.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 600)
			return;
		mLastClickTime = SystemClock.elapsedRealtime();
		if (v.getId() == R.id.fragment_setting_button_moduleid) {
			setDeviceNameOnClickListener(v);
		} else if (v.getId() == R.id.fragmentsetting_button_price) {
			setPriceOnClickListener(v);
		} else if (v.getId() == R.id.fragment_setting_button_address) {
			setDeviceAddressOnClick(v);
		} else if (v.getId() == R.id.fragmentsetting_button_poweron) {
			setDevicePowerOn(v);
		} else if (v.getId() == R.id.fragmentsetting_button_poweroff) {
			setDevicePowerOff(v);
		} else if (v.getId() == R.id.fragment_setting_button_cleartotalenergy) {
			setDeviceClearTotalEnergy(v);
		} else if (v.getId() == R.id.fragment_setting_button_clearAlerm) {
			setDeviceClearAlarm(v);
		} else if (v.getId() == R.id.fragment_setting_button_invertor_enable) {
			setInvertorEnable(v);
		} else if (v.getId() == R.id.fragmentsetting_button_baudrate) {
			setWifiModuleBaudrate(v);
		} else if (v.getId() == R.id.nav_back) {
			// Opens the device list and finishes the current activity so back does not return to
			// it.
			Intent intent = new Intent(getActivity(), ActivityDeviceList.class);
			startActivity(intent);
			getActivity().finish();
		} else if (v.getId() == R.id.fragmentsetting_button_init) {
			// Each option row writes the box's new state straight to preferences; init reads the
			// same keys on the next resume.
			if (checkboxInit.isChecked()) {
				checkboxInit.setChecked(false);
				// 取消需要初始化设置
				PreferencesUtils.putSharePre(getActivity()
						.getApplicationContext(), Const.BAUD_RATE_INIT_CHECK, false);
			} else {
				checkboxInit.setChecked(true);
				PreferencesUtils.putSharePre(getActivity()
						.getApplicationContext(), Const.BAUD_RATE_INIT_CHECK, true);
			}
		} else if (v.getId() == R.id.fragmentsetting_button_autoslaveid) {
			if (checkboxAutoSlaveId.isChecked()) {
				checkboxAutoSlaveId.setChecked(false);
				PreferencesUtils.putSharePre(getActivity()
						.getApplicationContext(), Const.AUTO_GET_SLAVE_ID, false);
			} else {
				checkboxAutoSlaveId.setChecked(true);
				PreferencesUtils.putSharePre(getActivity()
						.getApplicationContext(), Const.AUTO_GET_SLAVE_ID, true);
			}
		} else if (v.getId() == R.id.fragmentsetting_button_autorefresh) {
			if (checkboxAutoRefresh.isChecked()) {
				checkboxAutoRefresh.setChecked(false);
				PreferencesUtils.putSharePre(getActivity()
						.getApplicationContext(), Const.AUTO_REFRESH_DATA, false);
			} else {
				checkboxAutoRefresh.setChecked(true);
				PreferencesUtils.putSharePre(getActivity()
						.getApplicationContext(), Const.AUTO_REFRESH_DATA, true);
			}
		}
	}

	/**
	 * Asks for a new module name and, if 3 to 20 characters long, sends it over UDP; the label
	 * changes only after a successful response.
	 */
	private void setDeviceNameOnClickListener(View v) {
		View viewDeviceName = LayoutInflater.from(mContext).inflate(
				R.layout.fragment_setting_view_devicename, null);
		final EditText editDeviceName = (EditText) viewDeviceName
				.findViewById(R.id.fragmentsetting_edittext_devicename);
		// Pre-fills with the current name and selects it so typing replaces it.
		editDeviceName.setText(txtDeviceName.getText());
		editDeviceName.selectAll();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.fragmentsetting_tip_devicename)
				.setView(viewDeviceName)
				.setNegativeButton(R.string.common_cancel, null)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								final String moduleId = editDeviceName.getText()
										.toString();
								// Length is checked on the untrimmed text, so spaces count; e.g.
								// "ab" is rejected and "abc" is accepted.
								if (moduleId.length() < 3
										|| moduleId.length() > 20) {
									Toast.makeText(
											mContext,
											R.string.fragmentsetting_tip_devicename_length,
											Toast.LENGTH_SHORT).show();
								} else {
									// Cancelable progress dialog; cancelling it stops the pending
									// UDP actions rather than only hiding the dialog.
									progressDialog = ProgressDialog.show(
											mContext,
											null,
											mContext.getResources().getString(
													R.string.common_insetting),
											true, true,
											new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(
														DialogInterface dialog) {
													SolarUdpDataService
															.getInstance()
															.closeActions();
													Toast.makeText(mContext,
															R.string.common_cancel,
															Toast.LENGTH_SHORT)
															.show();
												}
											});
									progressDialog
											.setCanceledOnTouchOutside(false);
									// Both callbacks dismiss the progress dialog first; a timeout
									// and a failed response both show the same failure toast.
									SolarUdpDataService.getInstance()
											.modifyModuleId(moduleId,
													new ISolarUDPTask() {

														@Override
														public void onTimeout() {
															progressDialog
																	.dismiss();
															Toast.makeText(
																	mContext,
																	R.string.common_failed,
																	Toast.LENGTH_SHORT)
																	.show();
														}

														@Override
														public void onResponse(
																boolean success,
																String msg) {
															progressDialog
																	.dismiss();
															if (success) {
																Toast.makeText(
																		mContext,
																		R.string.common_tip_setok,
																		Toast.LENGTH_SHORT)
																		.show();
																txtDeviceName
																		.setText(moduleId);
															} else {
																Toast.makeText(
																		mContext,
																		R.string.common_failed,
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													});
								}
							}
						});
		builder.show();
	}

	/**
	 * Edits the Modbus slave address, either on the device itself or only in the app, depending on
	 * the dialog's checkbox.
	 */
	private void setDeviceAddressOnClick(View v) {

		View viewDeviceAddress = LayoutInflater.from(mContext).inflate(
				R.layout.fragment_setting_view_deviceaddress, null);
		final EditText editDeviceAddress = (EditText) viewDeviceAddress
				.findViewById(R.id.fragmentsetting_edittext_deviceaddress);
		editDeviceAddress.setText(txtDeviceAddress.getText());
		editDeviceAddress.selectAll();

		final CheckBox checkBoxAddress = (CheckBox) viewDeviceAddress
				.findViewById(R.id.fragmentsetting_checkbox_modifyaddress);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.fragmentsetting_tip_deviceaddress)
				.setView(viewDeviceAddress)
				.setNegativeButton(R.string.common_cancel, null)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Empty input after trimming gets its own message; non-numeric
								// input throws in parseInt and lands in the catch below.
								String devadrstr = editDeviceAddress.getText()
										.toString().trim();
								if (devadrstr.equals("")) {
									Toast.makeText(
											mContext,
											R.string.fragmentsetting_tip_deviceaddress_required,
											Toast.LENGTH_SHORT).show();
								} else {
									try {
										int slaveId = Integer
												.parseInt(devadrstr);
										// Accepts 1 to 255 inclusive; e.g. "300" or "0" shows the
										// range message and nothing is changed.
										if (slaveId < 1 || slaveId > 255) {
											Toast.makeText(
													mContext,
													R.string.fragmentsetting_tip_deviceaddress_length,
													Toast.LENGTH_SHORT).show();
										} else {
											SolarDevice device = SolarDevice
													.getInstance();
											// With the box ticked a slave-ID change frame is built
											// and sent through sendData. Without it only the app's
											// stored address changes, so later commands go to that
											// address and nothing is sent to the device.
											if (checkBoxAddress.isChecked()) {
												byte[] adu = ModbusHelper
														.exModifySlaveId(
																device.getMbAddress(),
																slaveId);
												// The frame is addressed to the old slave ID; the
												// new one is stored only once sendData sends it, so
												// later commands go to the new one.
												sendData(adu, slaveId);
											} else {
												// 设置MbAddress，用于提交modbus命令
												device.setMbAddress(slaveId);
												Toast.makeText(
														mContext,
														R.string.common_tip_setok,
														Toast.LENGTH_SHORT)
														.show();
												txtDeviceAddress.setText(devadrstr);
											}
										}
									} catch (Exception e) {
										// Reached for non-numeric input such as "12a", and shows
										// the same message as an out-of-range number.
										Toast.makeText(
												mContext,
												R.string.fragmentsetting_tip_deviceaddress_length,
												Toast.LENGTH_SHORT).show();
									}

								}

							}
						});
		builder.show();
	}

	/**
	 * Stores the energy price locally as the raw text typed; nothing is sent to the device.
	 */
	private void setPriceOnClickListener(View v) {
		View mview = LayoutInflater.from(mContext).inflate(
				R.layout.fragment_setting_view_price, null);
		final EditText edit = (EditText) mview
				.findViewById(R.id.fragmentsetting_edittext_price);
		edit.setText(txtPrice.getText());
		edit.selectAll();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.fragmentsetting_tip_profile)
				.setView(mview)
				.setNegativeButton(R.string.common_cancel, null)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String val = edit.getText().toString();
								// Stays 0 when parsing fails, so text like "abc" is treated the
								// same as "0" and rejected below.
								double result = 0;
								try {
									result = Double.parseDouble(val);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Only 0 and unparseable input are rejected; any other number,
								// e.g. "0.5" or "-2", is saved as typed.
								if (result == 0) {
									Toast.makeText(getActivity(),
											R.string.common_input_invalid,
											Toast.LENGTH_SHORT).show();
								} else {
									PreferencesUtils.putSharePre(mContext
											.getApplicationContext(),
											Const.PRICE_OF_ENERGY, val);

									txtPrice.setText(val);
									Toast.makeText(mContext,
											R.string.common_tip_setok,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
		builder.show();
	}

	/**
	 * Offers the baud rates from the resource array as a single-choice list; picking an item sends
	 * it at once, with no OK button.
	 */
	private void setWifiModuleBaudrate(View v) {
		String baudrate = txtBaudrate.getText().toString();
		final String[] list = getResources().getStringArray(R.array.baudrate);
		// Pre-selects the entry equal to the shown rate; if none matches, the fourth entry (index
		// 3) is pre-selected.
		int index = -1;
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(baudrate)) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			index = 3;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.fragmentsetting_title_baudrate);
		builder.setSingleChoiceItems(list, index,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen string is captured so the success callback can save exactly
						// what was sent.
						final String para = list[which];
						progressDialog = ProgressDialog.show(mContext, null,
								getActivity().getResources().getString(
										R.string.common_insetting), true, true,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										SolarUdpDataService.getInstance()
												.closeActions();
										Toast.makeText(mContext,
												R.string.common_cancel,
												Toast.LENGTH_SHORT).show();
									}
								});
						progressDialog.setCanceledOnTouchOutside(false);
						SolarUdpDataService.getInstance()
								.modifyWifiModuleBaudrate(para,
										new ISolarUDPTask() {

											@Override
											public void onTimeout() {
												progressDialog.dismiss();
												Toast.makeText(mContext,
														R.string.common_failed,
														Toast.LENGTH_SHORT)
														.show();
											}

											@Override
											public void onResponse(
													boolean success, String msg) {
												progressDialog.dismiss();
												if (success) {
													// Saved under the device's MAC, so init later shows
													// this rate for the same device instead of the one
													// reported by the device.
													PreferencesUtils
															.putSharePre(
																	mContext,
																	SolarDevice
																			.getInstance()
																			.getMac(),
																	Const.BAUD_RATE,
																	para);

													// Replaces the field with a dialog that has no
													// cancel listener, shown while the module is reset.
													progressDialog = ProgressDialog
															.show(mContext,
																	null,
																	mContext.getResources()
																			.getString(
																					R.string.common_setok_restart));
													// After the reset request, message 1 is posted with
													// a 5000 ms delay; MyHandle then closes this screen
													// and opens the login screen.
													SolarUdpDataService
															.getInstance()
															.resetWifiModule();

													// 模块重启后返回登录页面
													handler.sendEmptyMessageDelayed(
															1, 5000);

												} else {
													Toast.makeText(mContext,
															R.string.common_failed,
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
					}
				});
		builder.show();

	}

	// 逆变器开机
	private void setDevicePowerOn(View v) {
		// Writes 0x00 0x55 to register 96 at the current slave address; power-off below writes
		// 0x00 0xAA to the same register.
		SolarDevice device = SolarDevice.getInstance();
		int mbAddress = device.getMbAddress();
		byte[] bs = new byte[2];
		bs[0] = (byte) 0x00;
		bs[1] = (byte) 0x55;

		byte[] adu = ModbusHelper.exWriteSingleRegister(mbAddress, 96, bs);
		sendData(adu);
	}

	// 逆变器关机
	private void setDevicePowerOff(View v) {
		SolarDevice device = SolarDevice.getInstance();
		int mbAddress = device.getMbAddress();
		byte[] bs = new byte[2];
		bs[0] = (byte) 0x00;
		bs[1] = (byte) 0xAA;

		byte[] adu = ModbusHelper.exWriteSingleRegister(mbAddress, 96, bs);
		sendData(adu);
	}

	// 清除历史发电量
	private void setDeviceClearTotalEnergy(View v) {
		// Same write pattern as power-on, but to register 100.
		SolarDevice device = SolarDevice.getInstance();
		int mbAddress = device.getMbAddress();
		byte[] bs = new byte[2];
		bs[0] = (byte) 0x00;
		bs[1] = (byte) 0x55;
		byte[] adu = ModbusHelper.exWriteSingleRegister(mbAddress, 100, bs);
		sendData(adu);
	}

	// 清除历史报警
	private void setDeviceClearAlarm(View v) {
		// Same write pattern, to register 99.
		SolarDevice device = SolarDevice.getInstance();
		int mbAddress = device.getMbAddress();
		byte[] bs = new byte[2];
		bs[0] = (byte) 0x00;
		bs[1] = (byte) 0x55;
		byte[] adu = ModbusHelper.exWriteSingleRegister(mbAddress, 99, bs);
		sendData(adu);

	}

	// 输入密码后进入逆变器使能页面
	private void setInvertorEnable(View v) {
		// Asks for a password and opens the inverter enable screen only when it matches the fixed
		// string compared below.
		View subView = LayoutInflater.from(mContext).inflate(
				R.layout.fragment_setting_view_password, null);
		final EditText editPassword = (EditText) subView
				.findViewById(R.id.fragmentsetting_edittext_password);
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.fragmentsetting_tip_inputpassword)
				.setView(subView)
				.setNegativeButton(R.string.common_cancel, null)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String password = editPassword.getText()
										.toString();
								// Input shorter than 3 characters and a wrong password show the
								// same error message.
								if (password == null || password.length() < 3
										|| password.equals("")) {
									Toast.makeText(
											mContext,
											R.string.fragmentsetting_tip_password_error,
											Toast.LENGTH_SHORT).show();
								} else if (password.equals("admin")) {
									Intent intent = new Intent(mContext,
											ActivityInvertorEnable.class);
									startActivity(intent);
								} else {
									Toast.makeText(
											mContext,
											R.string.fragmentsetting_tip_password_error,
											Toast.LENGTH_SHORT).show();
								}
							}
						}).show();

	}

	/**
	 * Sends a frame without changing the stored slave address afterwards.
	 */
	private void sendData(final byte[] adu) {
		sendData(adu, 0);
	}

	/** As sendData(adu); a slaveId other than 0 becomes the device's address once it is sent. */
	private void sendData(final byte[] adu, final int slaveId) {
		// Shared by the progress dialog shown after a successful send; cancelling it cancels the
		// TCP command in progress.
		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				SolarTcpDataService.getInstance().cancelCommand();
				Toast.makeText(mContext, R.string.common_cancel,
						Toast.LENGTH_SHORT).show();
			}
		};
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sent only after the user confirms; this fragment is the callback, so the reply
				// arrives in onResponse or onTimeout below.
				int result = SolarTcpDataService.getInstance()
						.sendModbusRequest(adu, FragmentSetting.this);
				// Three outcomes: SUCCESS opens the progress dialog, FAIL_NOTENABLE reports that
				// the service is busy, and any other result reports a send failure with no dialog
				// to dismiss.
				if (result == SolarSendResult.SUCCESS) {
					if (slaveId != 0) {
						// The device answers from its new slave ID.
						SolarDevice.getInstance().setMbAddress(slaveId);
						txtDeviceAddress.setText(String.valueOf(slaveId));
					}
					// Shown only when the request was accepted, so onResponse and onTimeout always
					// have a dialog to dismiss for this path.
					progressDialog = ProgressDialog.show(
							mContext,
							null,
							mContext.getResources().getString(
									R.string.common_insetting), true, true,
							onCancelListener);
					progressDialog.setCanceledOnTouchOutside(false);
				} else if (result == SolarSendResult.FAIL_NOTENABLE) {
					Toast.makeText(mContext, R.string.common_send_busy,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.common_send_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The command is built before this dialog opens but goes out only from the positive
		// button; cancelling sends nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setPositiveButton(R.string.common_ok, positiveListener)
				.setNegativeButton(R.string.common_cancel, null)
				.setTitle(R.string.common_tip)
				.setMessage(R.string.common_tip_sendcommand);
		builder.create().show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the shown values on every resume, so changes made on other screens appear when
		// the user returns.
		init();
	}

	/**
	 * Fills the labels from the device singleton and preferences; any exception while reading
	 * preferences is printed and the rest of the values are skipped.
	 */
	private void init() {
		SolarDevice device = SolarDevice.getInstance();
		txtDeviceName.setText(device.getDeviceName());
		txtDeviceAddress.setText(String.valueOf(device.getMbAddress()));
		txtBaudrate.setText(device.getBaudrate());

		try {
			// 初始化
			if (PreferencesUtils.getSharePreBoolean(getActivity()
					.getApplicationContext(), Const.BAUD_RATE_INIT_CHECK) == true) {
				// Boxes are only ever checked here, never unchecked, so a box checked during this
				// view's lifetime stays checked even if its stored value is false.
				checkboxInit.setChecked(true);
			}

			// 自动获取从机地址
			if (PreferencesUtils.getSharePreBoolean(getActivity()
					.getApplicationContext(), Const.AUTO_GET_SLAVE_ID) == true) {
				checkboxAutoSlaveId.setChecked(true);
			}

			// 自动刷新
			if (PreferencesUtils.getSharePreBoolean(getActivity()
					.getApplicationContext(), Const.AUTO_REFRESH_DATA) == true) {
				checkboxAutoRefresh.setChecked(true);
			}

			String price = PreferencesUtils.getSharePreStr(getActivity()
					.getApplicationContext(), Const.PRICE_OF_ENERGY);
			// The code treats "nil" as no stored price and shows 1 in that case.
			if (price.equals("nil")) {
				txtPrice.setText("1");
			} else {
				txtPrice.setText(price);
			}

			// Read per device MAC, matching the key used when a baud-rate change succeeds.
			String baudRate = PreferencesUtils.getSharePreStr(mContext,
					device.getMac(), Const.BAUD_RATE);
			// This overwrites the rate set from the device above with the rate saved for this
			// MAC, if one is saved.
			if (!baudRate.equals("nil")) {
				txtBaudrate.setText(baudRate);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResponse(int result) {
		// Dismisses the progress dialog whatever the result code is.
		progressDialog.dismiss();
		// Only 6 and -1 produce a message; any other result closes the dialog with no feedback.
		if (result == 6) {
			Toast.makeText(mContext, R.string.common_tip_setok,
					Toast.LENGTH_SHORT).show();
		} else if (result == -1) {
			Toast.makeText(mContext, R.string.common_decode_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onTimeout(int type) {
		// Type 1 is reported as a connect timeout and type 2 as a receive timeout; other types
		// only close the dialog.
		progressDialog.dismiss();
		if (type == 1) {
			Toast.makeText(mContext, R.string.common_connect_timeout,
					Toast.LENGTH_SHORT).show();
		} else if (type == 2) {
			Toast.makeText(mContext, R.string.common_recieve_timeout,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Inner handler, so it reaches this fragment's progress dialog and context when the delayed
	 * message fires.
	 */
	class MyHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				progressDialog.dismiss();
				// Finishes the current activity before opening the login screen, so back does not
				// return to the settings.
				getActivity().finish();
				Intent intent = new Intent(mContext, ActivityLogin.class);
				mContext.startActivity(intent);
			}

		}

	}

}
