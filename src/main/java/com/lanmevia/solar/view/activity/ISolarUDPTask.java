/*
 * Callback for UDP queries: a success flag with raw reply text, or a timeout.
 */
package com.lanmevia.solar.view.activity;

public interface ISolarUDPTask {
	
	public abstract void onResponse(boolean result, String msg);
	
	public abstract void onTimeout();
}
