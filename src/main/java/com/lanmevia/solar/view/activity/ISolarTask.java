/*
 * Callback for TCP Modbus requests: a result code on response, a timeout type otherwise.
 */
package com.lanmevia.solar.view.activity;

public interface ISolarTask {
	
	public abstract void onResponse(int result);
	
	public abstract void onTimeout(int type);
}
