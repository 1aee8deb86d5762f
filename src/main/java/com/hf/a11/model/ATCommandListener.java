/*
 * Declares callbacks that report whether each AT command step succeeded and pass raw replies back
 * as text.
 */
package com.hf.a11.model;

public interface ATCommandListener {
	void onEnterCMDMode(boolean isSuccess);
	void onReset(boolean isSuccess);
	void onReload(boolean isSuccess);
	void onExitCMDMode(boolean isSuccess, NetworkProtocol protocol);
	void onSendFile(boolean isSuccess);
	void onResponse(String response);
	void onResponseOfSendFile(String msg);
}
