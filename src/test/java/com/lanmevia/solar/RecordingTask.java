package com.lanmevia.solar;

import com.lanmevia.solar.view.activity.ISolarTask;

/** Keeps what a Modbus request came back with. */
public class RecordingTask implements ISolarTask {
	/**
	 * Null until the call. Volatile so waitFor's polling sees a value set on another thread.
	 */
	public volatile Integer response;
	public volatile Integer timeout;

	@Override
	public void onResponse(int result) {
		response = result;
	}

	@Override
	public void onTimeout(int type) {
		timeout = type;
	}
}
