/*
 * Declares a network transport that sets an address, opens, sends text or bytes, receives and
 * closes.
 */
package com.hf.a11.net;

public interface INetworkTransmission {
	boolean open();
	boolean send(String message);
	boolean send(byte[] message);
	void close();
	void onReceive(byte[] buffer, int length);
	void setParameters(String ip, int port);
}
