/*
 * Codes returned by sendModbusRequest; only SUCCESS starts the refresh animation.
 */
package com.lanmevia.solar.view.activity;

public class SolarSendResult {

	public final static int SUCCESS = 0;
	public final static int FAIL_NOTENABLE = 1;
	public final static int FAIL_UNCONNECT = 2;

}
