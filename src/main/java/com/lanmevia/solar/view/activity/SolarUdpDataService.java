/*
 * Sends single AT commands to the Wi-Fi module over UDP port 48899 and passes each outcome to one
 * ISolarUDPTask. setmIP and init must run before any request, because init builds the socket and
 * the ATCommand whose listener drives every step. A request stores its command type, task and
 * command text, then opens the socket and asks for command mode on a background thread. Once
 * command mode is confirmed, the stored text is sent and the reply is judged by the stored type.
 */
package com.lanmevia.solar.view.activity;

import android.util.Log;

import com.hf.a11.model.ATCommand;
import com.hf.a11.model.ATCommandListener;
import com.hf.a11.model.NetworkProtocol;
import com.hf.a11.net.UdpUnicast;
import com.lanmevia.solar.device.SolarDevice;

public class SolarUdpDataService {

	private static final String TAG = "HF-A11 | ATCommandActivity";
	private static final int mUdpPort = 48899;
	private static SolarUdpDataService helper = null;
	private String mIP;
	private UdpUnicast mUdpUnicast;
	private ATCommand mATCommand;
	private String cmdString;
	private ISolarUDPTask task;
	/**
	 * Decides how onResponse reads the next reply, and keeps the last request's type until another
	 * request replaces it.
	 */
	private int commandType = ATCommandType.TYPE_NONE;

	public String getmIP() {
		return mIP;
	}

	public void setmIP(String mIP) {
		this.mIP = mIP;
	}

	private SolarUdpDataService() {
	}

	public static SolarUdpDataService getInstance() {
		if (helper == null) {
			helper = new SolarUdpDataService();
		}
		// Runs on every call, not only the first, so each fetch of this service closes the TCP
		// socket and drops its listener.
		SolarTcpDataService.getInstance().closeActions();
		return helper;
	}

	public void init() {
		mUdpUnicast = new UdpUnicast(mIP, mUdpPort);
		mATCommand = new ATCommand(mUdpUnicast);
		mATCommand.setListener(new ATCommandListener() {

			@Override
			public void onResponse(String cmd) {
				// Cleared so that a later command-mode report does not resend a command that has
				// already been answered.
				cmdString = null;
				Log.d(TAG, "onResponse:" + cmd);

				// Renaming the module and setting the baud rate succeed only on the exact
				// "+ok\r\n\r\n" reply. Reading the baud rate passes any reply through as the
				// value read.
				if (commandType == ATCommandType.TYPE_WRITE_MODULE_ID) {
					if (cmd.equals("+ok\r\n\r\n")) {
						SolarDevice device = SolarDevice.getInstance();
						// The name stored by modifyModuleId becomes the current one only once the
						// module confirms it.
						device.setDeviceName(device.getNextDeviceName());
						if (task != null) {
							task.onResponse(true, "");
						}
						closeActions();
						return;
					}
				} else if (commandType == ATCommandType.TYPE_READ_MODULE_BAUDRATE) {
					if (task != null) {
						task.onResponse(true, cmd);
					}
					closeActions();
					return;
				} else if(commandType == ATCommandType.TYPE_WRITE_MODULE_BAUDRATE) {
					if (cmd.equals("+ok\r\n\r\n")) {
						if (task != null) {
							task.onResponse(true, "");
						}
						closeActions();
						return;
					}
				}

				// This is reached for the two writes on a reply other than "+ok", and for a reset.
				// Replies with no "ERR=" are ignored, so the task keeps waiting.
				if (cmd.contains("ERR=")) {
					if (task != null) {
						task.onResponse(false, cmd);
					}
					closeActions();
				}

			}

			@Override
			public void onEnterCMDMode(boolean cmdMode) {
				Log.d(TAG, "onEnterCMDMode:" + cmdMode);
				// A false report ends the request as a timeout, while a true report with no
				// pending command sends nothing.
				if (cmdMode && cmdString != null) {
					mATCommand.send(cmdString);
				} else if (!cmdMode && task != null) {
					task.onTimeout();
				}
			}

			@Override
			public void onExitCMDMode(boolean isSuccess,
					NetworkProtocol protocol) {
				Log.d(TAG, "onExitCMDMode:" + isSuccess);
				if (isSuccess) {
					Log.d(TAG, protocol.toString());
				}

			}

			@Override
			public void onReload(boolean result) {
			}

			@Override
			public void onReset(boolean result) {
			}

			@Override
			public void onSendFile(boolean result) {
			}

			@Override
			public void onResponseOfSendFile(String cmd) {
			}

		});
	}

	public void closeActions() {
		// After this, replies that still arrive find no task and are only logged.
		task = null;
		if (mUdpUnicast != null) {
			Log.d(TAG, "Close udp socket");
			mUdpUnicast.close();
		}
	}

	private void enterCMDMode() {
		Log.d(TAG, "enterCMDMode");
		mUdpUnicast.open();
		// The command-mode handshake runs off the calling thread, and its result comes back
		// through onEnterCMDMode.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mATCommand.enterCMDMode();
			}
		}).start();
	}

	public void modifyModuleId(String moduleId, ISolarUDPTask task) {
		this.commandType = ATCommandType.TYPE_WRITE_MODULE_ID;
		this.task = task;
		// Stays pending on the device until the module answers "+ok"; any other reply leaves the
		// current name unchanged.
		SolarDevice.getInstance().setNextDeviceName(moduleId);
		enterCMDMode();
		cmdString = String.format("AT+WRMID=%s\r", moduleId);
	}
	
	public void modifyWifiModuleBaudrate(String baudrate, ISolarUDPTask task) {
		this.commandType = ATCommandType.TYPE_WRITE_MODULE_BAUDRATE;
		this.task = task;
		enterCMDMode();
		cmdString = String.format("AT+UART=%s,8,1,NONE,NFC\r", baudrate);
	}
	
	public void getWifiModuleBaudrate(ISolarUDPTask task) {
		this.commandType = ATCommandType.TYPE_READ_MODULE_BAUDRATE;
		this.task = task;
		enterCMDMode();
		cmdString = "AT+UART\r";
	}
	
	/**
	 * Sends at once, without entering command mode and without setting a task, so only an "ERR="
	 * reply reaches whatever task is still stored; mATCommand must already exist from init.
	 */
	public void resetWifiModule() {
		this.commandType = ATCommandType.TYPE_RESET;
		cmdString = "AT+Z\r";
		mATCommand.send(cmdString);
	}
}
