/*
 * Preference keys read and written through PreferencesUtils; ActivityMain saves BAUD_RATE together
 * with a device mac and reads the first-run, init-check and auto-refresh flags.
 */
package com.lanmevia.solar.view.activity;

public class Const {
	/**
	 * 参数key
	 */
	public static final String BAUD_RATE = "baud_rate";
	public static final String BAUD_RATE_INIT_CHECK = "baud_rate_init_check";
	public static final String AUTO_GET_SLAVE_ID = "auto_get_slave_id";
	public static final String AUTO_REFRESH_DATA = "auto_refresh_data";
	public static final String APP_IS_FIRST_RUNNING = "app_is_first_running";
	public static final String PRICE_OF_ENERGY = "price_of_energy";

}
