/*
 * Codes passed to ISolarTask.onResponse; ActivityRealtimeAlert refreshes its list only on
 * SUCCESS_02.
 */
package com.lanmevia.solar.view.activity;

public class SolarRecieveResult {

	public final static int SUCCESS_04 = 1;
	public final static int SUCCESS_02 = 2;
	public final static int SUCCESS_06 = 3;
	public final static int SUCCESS_04_ALERT = 4;

	public final static int FAIL_DECODE = 5;

}
