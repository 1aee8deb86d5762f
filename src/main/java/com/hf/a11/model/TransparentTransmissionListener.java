/*
 * Declares callbacks for opening a pass-through channel and receiving its bytes.
 */
package com.hf.a11.model;

public interface TransparentTransmissionListener {
	void onOpen(boolean isSuccess);
	void onReceive(byte[] data, int length);
}
