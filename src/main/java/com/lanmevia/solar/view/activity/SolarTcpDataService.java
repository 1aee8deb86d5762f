package com.lanmevia.solar.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hf.a11.net.TCPClient;
import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.util.ModbusUtil;

/**
 * Singleton that sends one Modbus request at a time over TCP to port 8899 of mIP; socket callbacks
 * are moved onto the main thread through the handler.
 */
public class SolarTcpDataService {

	private static final String TAG = "HF-A11 | TCP-enterparent";
	private static final int port = 8899;
	/**
	 * Lazily created without synchronization, so getInstance must only be called from one thread.
	 */
	private static SolarTcpDataService helper = null;
	private boolean connectFlag = false;
	private ISolarTask tcpListener = null;
	private TCPClient client;
	private byte[] mADU;
	private String mIP;
	
	/**
	 * True when no response is pending; cleared after a successful send and set again by a
	 * response, by the 4.5 second timeout or by closeActions.
	 */
	private boolean enableSendModbusData = true;
	
	private static final int MSG_DATA = 1;
	private static final int MSG_TCPCLIENT = 2;
	private static final int MSG_TIMEOUT = 3;
	private static final String KEY_BUFFER = "KEY_BUFFER";
	private static final String KEY_LENGTH = "KEY_LENGTH";
	private static final String KEY_TCPCLIENT_OPEN = "KEY_TCPCLIENT_OPEN";

	private SolarTcpDataService() {
	}

	public static SolarTcpDataService getInstance() {
		if (helper == null) {
			helper = new SolarTcpDataService();
		}
		return helper;
	}

	public void cancelCommand() {
		setTcpListener(null);
	}

	/**
	 * Drops the listener and the pending timeout so late callbacks reach no one, closes the socket
	 * and resets both flags, so the next request reconnects.
	 */
	public void closeActions() {
		if (this.tcpListener != null) {
			this.tcpListener = null;
		}
		handler.removeMessages(MSG_TIMEOUT);
		if (client != null) {
			Log.d(TAG, "Close tcp socket");
			client.close();
		}
		connectFlag = false;
		enableSendModbusData = true;
	}

	public int sendModbusRequest(byte[] adu, ISolarTask tcpListener) {
		int result = SolarSendResult.SUCCESS;
		// The ADU is stored and sent from the MSG_TCPCLIENT branch; this call returns 0 even
		// though nothing has been sent yet.
		if (!connectFlag) {
			// not connected yet: the request is sent once the connection is up
			enterTransparentTransmissionMode();
			// Only one pending ADU is kept; a second call before the connection opens replaces it.
			this.mADU = adu;
			setTcpListener(tcpListener);
		} else {
			result = sendData(adu,tcpListener);
		}
		return result;

	}

	// returns 1 while a previous request is still awaiting its response, 2 when the send fails,
	// otherwise 0
	private int sendData(byte[] adu, ISolarTask tcpListener) {
		int result = SolarSendResult.SUCCESS;
		// Busy: the caller gets 1 and the listener is left unchanged.
		if (!enableSendModbusData) {
			result = SolarSendResult.FAIL_NOTENABLE;
		} else {
			String log = ModbusUtil.toHex(adu, 0, adu.length);
			System.out.println("发送数据：" + log);
			// The listener is set only after a successful send, so a response can only be routed
			// to the caller that issued the request.
			if (client.send(adu)) {
				enableSendModbusData = false;
				setTcpListener(tcpListener);
				// If no MSG_DATA arrives within 4500 ms, onTimeout(2) is reported and sending is
				// allowed again.
				handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 4500);
			} else {
				// On a failed send the socket is reopened and the caller is told; no callback
				// follows for this request.
				result = SolarSendResult.FAIL_UNCONNECT;
				client.close();
				client.open();
			}
		}
		return result;
	}

	private void enterTransparentTransmissionMode() {
		Log.d(TAG, "enterTransparentTransmissionMode");
		init();
		open();
	}

	private void init() {
		// A new client is created on every reconnect, so a change to mIP takes effect on the next
		// connection; the previous one is closed first and reports nothing more.
		if (client != null) {
			client.close();
		}
		client = new TCPClient(this.mIP, port);
		client.setListener(new TCPClient.TCPClientListener() {
			@Override
			public void onReceive(byte[] buffer, int length) {
				// Runs on the socket thread; the buffer and length are passed in a Bundle so the
				// state is only changed on the handler's thread.
				Message message = handler.obtainMessage(MSG_DATA);
				Bundle bundle = new Bundle();
				bundle.putByteArray(KEY_BUFFER, buffer);
				bundle.putInt(KEY_LENGTH, length);
				message.setData(bundle);
				handler.sendMessage(message);
			}

			@Override
			public void onConnect(boolean open) {
				Message message = handler.obtainMessage(MSG_TCPCLIENT);
				Bundle bundle = new Bundle();
				bundle.putBoolean(KEY_TCPCLIENT_OPEN, open);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		});
	}

	private boolean open() {
		client.setParameters(mIP, port);
		return client.open();
	}

	private void setTcpListener(ISolarTask tcpListener) {
		this.tcpListener = tcpListener;
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * first creates this singleton.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_TCPCLIENT:
				boolean open = msg.getData().getBoolean(KEY_TCPCLIENT_OPEN);
				// The queued ADU is sent as soon as the link opens, then cleared so it is not sent
				// again on a later reconnect.
				if (open) {
					connectFlag = true;
					if (mADU != null) {
						// A send that fails here is reported as a failed connection.
						if (sendData(mADU, tcpListener) == SolarSendResult.FAIL_UNCONNECT && tcpListener != null) {
							tcpListener.onTimeout(1);
						}
						mADU = null;
					}
				} else {
					connectFlag = false;
					if (tcpListener != null) {
						// Type 1 means the connection failed; type 2 means no response arrived.
						tcpListener.onTimeout(1);
					}
				}
				break;
			case MSG_TIMEOUT:
				enableSendModbusData = true;
				if (tcpListener != null) {
					tcpListener.onTimeout(2);
				}
				break;
			case MSG_DATA:
				byte[] buffer = msg.getData().getByteArray(KEY_BUFFER);
				int length = msg.getData().getInt(KEY_LENGTH);

				String log = ModbusUtil.toHex(buffer, 0, length);
				System.out.println("接收数据：" + log);

				// Data with no request pending is logged and dropped, which keeps a late reply
				// from being decoded for the wrong request.
				if (!enableSendModbusData) {
					enableSendModbusData = true;
					// Cancels the pending timeout so the listener does not get both a response and
					// a timeout.
					handler.removeMessages(MSG_TIMEOUT);
					// Stays -1 when decode throws; listeners treat -1 as a decode failure.
					int result = -1;
					try {
						result = SolarDevice.getInstance().decode(buffer, length);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (tcpListener != null) {
						tcpListener.onResponse(result);
					}
				}
				break;
			}
		}
	};
	
	public String getmIP() {
		return mIP;
	}

	public void setmIP(String mIP) {
		this.mIP = mIP;
	}
	
}
