/*
 * Opens the main activity on loopback modules and checks the start-up path. On a first run the
 * module's baud rate is read and stored, and the home page shows values taken from the device's
 * input registers. A module not seen before is asked about before reading and warned about a rate
 * mismatch, and the tabs switch both pages and icons. setModuleBaudrate changes a module's rate
 * from the test side through the app's own UDP service.
 */
package com.lanmevia.solar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;

import com.lanmevia.solar.DeviceTestCase;
import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.util.PreferencesUtils;
import com.lanmevia.solar.view.activity.ActivityMain;
import com.lanmevia.solar.view.activity.Const;
import com.lanmevia.solar.view.activity.ISolarUDPTask;
import com.lanmevia.solar.view.activity.SolarUdpDataService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends DeviceTestCase {

	@Test
	public void theFirstRunReadsTheBaudRateAndTheHomeShowsTheDevice() throws InterruptedException {
		// The price feeds the money rows: 18.5 kWh × 0.5 = 9.25 and 12345.6 kWh × 0.5 = 6172.80.
		PreferencesUtils.putSharePre(app, Const.PRICE_OF_ENERGY, "0.5");
		ActivityMain main = openDevice(MODULE1);

		waitFor("the baud rate", () -> "9600".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("9600", PreferencesUtils.getSharePreStr(app, "ACCF23A10001", "baud_rate"));
		assertTrue(latestDialog() instanceof ProgressDialog);
		View home = page(main, 0);
		waitFor("the home values", () -> "Normal".equals(text(home, R.id.col00)));
		// These match a StandIn module's input registers: 13 holds 3350, 16 holds 185 (18.5 kWh)
		// and 17-18 hold 123456 (12345.6 kWh).
		assertEquals("3350 W", text(home, R.id.col01));
		assertEquals("18.5 kWh", text(home, R.id.col10));
		assertEquals("12345.6 kWh", text(home, R.id.col11));
		assertEquals("$ 9.25", text(home, R.id.col20));
		assertEquals("$ 6172.80", text(home, R.id.col21));
		assertEquals("0.018 t", text(home, R.id.col30));
		assertEquals("12.309 t", text(home, R.id.col31));

		// auto refresh reads again 3.5 s after the start
		String firstRead = SolarDevice.getInstance().getUpdateTime();
		// The refresh is detected only by a change in the update-time string, so real wall-clock
		// time is let pass before the next read.
		Thread.sleep(1100);
		idleFor(3500);
		waitFor("the refresh", () -> !firstRead.equals(SolarDevice.getInstance().getUpdateTime()));
	}

	@Test
	public void aModuleNeverSeenIsReadAfterAskingAndAnotherRateIsWarned() {
		PreferencesUtils.putSharePre(app, Const.APP_IS_FIRST_RUNNING, false);
		PreferencesUtils.putSharePre(app, Const.BAUD_RATE_INIT_CHECK, false);
		// The module's rate is changed to 19200 before the app opens it, which is the rate the
		// warning and the stored value must then name.
		setModuleBaudrate("127.0.0.2", "19200");

		openDevice(MODULE2);
		// SOLAR002 ends in three digits: auto slave id takes 2
		assertEquals(2, SolarDevice.getInstance().getMbAddress());
		AlertDialog ask = latestDialog();
		assertEquals(app.getString(R.string.activitymain_txt_device_connect_firsttime), shadowOf(ask).getMessage().toString());
		ok(ask);

		// The warning is the first dialog after the question that is not a progress dialog.
		waitFor("the warning", () -> latestDialog() != ask && !(latestDialog() instanceof ProgressDialog));
		assertEquals(String.format(app.getString(R.string.activitymain_txt_tip_baudrate_notmatch), "19200"),
				shadowOf(latestDialog()).getMessage().toString());
		assertEquals("19200", PreferencesUtils.getSharePreStr(app, "ACCF23A10002", "baud_rate"));
	}

	@Test
	public void theInitCheckReadsWithoutAskingAndTheTabsFollowThePages() {
		knownDevice("ACCF23A10001");
		PreferencesUtils.putSharePre(app, Const.BAUD_RATE_INIT_CHECK, true);
		ActivityMain main = openDevice(MODULE1);
		assertTrue(latestDialog() instanceof ProgressDialog);
		waitFor("the baud rate", () -> "9600".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.home_sel, shadowOf(main.findViewById(R.id.main_tab_home).getBackground()).getCreatedFromResId());

		main.findViewById(R.id.activitymain_tab_data).performClick();
		idleFor(2000);
		assertEquals(R.drawable.home, shadowOf(main.findViewById(R.id.main_tab_home).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.realtime_sel, shadowOf(main.findViewById(R.id.main_tab_data).getBackground()).getCreatedFromResId());
		// the data page lists every analog signal, read on its own refresh
		View data = page(main, 1);
		waitFor("the data", () -> text(data, R.id.update_time).startsWith("Updated: "));
		ListView rows = (ListView) data.findViewById(R.id.datalist);
		// A StandIn module's 22 input registers hold two 32-bit pairs (17-18 and 20-21), which
		// make 20 rows; row 10 is register 10 and row 19 is the pair 20-21.
		assertEquals(20, rows.getAdapter().getCount());
		assertEquals("Internal temperature(°C)", ((java.util.Map<?, ?>) rows.getAdapter().getItem(10)).get("itemtitle"));
		// Register 10 holds 0xFFCC, which is -52 as a signed 16-bit value and shows as -5.2.
		assertEquals("-5.2", ((java.util.Map<?, ?>) rows.getAdapter().getItem(10)).get("itemtext"));
		// 0x0001 << 16 | 0x1170 = 65536 + 4464 = 70000.
		assertEquals("70000", ((java.util.Map<?, ?>) rows.getAdapter().getItem(19)).get("itemtext"));
	}

	/** Sets the module's rate over AT, as the setting page does. */
	static void setModuleBaudrate(String ip, String rate) {
		// A one-element array lets the callback hand its result to the waiting test. A failed
		// reply or a timeout leaves it false, so the wait below never ends on them.
		final boolean[] done = { false };
		SolarUdpDataService udp = SolarUdpDataService.getInstance();
		udp.setmIP(ip);
		udp.init();
		udp.modifyWifiModuleBaudrate(rate, new ISolarUDPTask() {
			public void onResponse(boolean result, String msg) {
				done[0] = result;
			}

			public void onTimeout() {
			}
		});
		waitFor("the rate set", () -> done[0]);
	}
}
