/*
 * Drives the alert screens on the known module ACCF23A10001. Each test opens the main activity,
 * switches to the alert tab, taps a row and launches the activity named by the intent that tap
 * produced. The first test checks the active-alarm list and the second the history list and its
 * screenshot export. The third clears the module's history over Modbus before opening it, so the
 * no-history text shows.
 */
package com.lanmevia.solar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.lanmevia.solar.DeviceTestCase;
import com.lanmevia.solar.RecordingTask;
import com.lanmevia.solar.modbus.ModbusHelper;
import com.lanmevia.solar.view.activity.ActivityHistoryAlert;
import com.lanmevia.solar.view.activity.ActivityMain;
import com.lanmevia.solar.view.activity.ActivityRealtimeAlert;
import com.lanmevia.solar.view.activity.SolarTcpDataService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

public class AlertTest extends DeviceTestCase {

	/** Opens module 1's alert page and taps one of its rows. */
	private Intent tapAlertRow(int row) {
		knownDevice("ACCF23A10001");
		ActivityMain main = openHome();
		main.findViewById(R.id.activitymain_tab_alert).performClick();
		idleFor(1000);
		page(main, 2).findViewById(row).performClick();
		// Robolectric only records the started activity and does not run it, so the tests pass
		// this intent to buildActivity to create the screen it names.
		return shadowOf(main).getNextStartedActivity();
	}

	private static String item(ListView list, int position, String key) {
		// Each adapter item is a map from row field names such as itemtext to strings; any other
		// item or value type fails here with a ClassCastException.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get(key);
	}

	@Test
	public void theActiveAlarmsAreListedWithoutTheReservedOnes() {
		Intent intent = tapAlertRow(R.id.fragment_alert_row_realtime);
		ActivityRealtimeAlert alert = Robolectric.buildActivity(ActivityRealtimeAlert.class, intent).setup().get();
		ListView list = (ListView) alert.findViewById(R.id.allist);

		waitFor("the alarms", () -> list.getAdapter().getCount() > 0);
		String[] names = alert.getResources().getStringArray(R.array.digital);
		String active = ":" + alert.getString(R.string.common_activation);
		// A StandIn module sets alarm bits 2, 7, 15 and 40; the three expected rows are bits 2, 15
		// and 40, each labelled by that index into R.array.digital.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(names[2] + active, item(list, 0, "itemtext"));
		assertEquals(names[15] + active, item(list, 1, "itemtext"));
		assertEquals(names[40] + active, item(list, 2, "itemtext"));
		assertEquals(View.GONE, alert.findViewById(R.id.fragmentalert_textview_noalarms).getVisibility());
	}

	@Test
	public void theHistoryListsTheValidSlotsAndIsSavedAsAScreenshot() {
		Intent intent = tapAlertRow(R.id.fragment_alert_row_history);
		ActivityHistoryAlert history = Robolectric.buildActivity(ActivityHistoryAlert.class, intent).setup().get();
		ListView list = (ListView) history.findViewById(R.id.list_historyalert);

		waitFor("the history", () -> list.getAdapter().getCount() > 0);
		String[] names = history.getResources().getStringArray(R.array.digital);
		// The expected rows read the history as code/value pairs with a 1-based code. A StandIn
		// table starting 3,1,25,2,40,1 and then zeros gives three rows, and the second row is code
		// 25, labelled names[24], with value 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("(3)" + names[2], item(list, 0, "itemname"));
		assertEquals("(25)" + names[24], item(list, 1, "itemname"));
		assertEquals("2", item(list, 1, "itemvalue"));

		idleFor(1000);
		history.findViewById(R.id.fragmentalert_textview_capturescreen).performClick();
		assertEquals(history.getString(R.string.fragmentalert_tip_capturescreen_success), ShadowToast.getTextOfLatestToast());
		// Exactly one non-empty .png must be in the iSolarView folder after the capture; if the
		// folder does not exist, listFiles gives null and the length check throws.
		File[] shots = new File(Environment.getExternalStorageDirectory(), "iSolarView").listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().endsWith(".png") && shots[0].length() > 0);
	}

	@Test
	public void anEmptyHistoryShowsTheNoHistoryText() {
		RecordingTask clear = new RecordingTask();
		SolarTcpDataService.getInstance().setmIP("127.0.0.1");
		// A StandIn module takes a write of 0x0055 to register 99 as clearing its whole history
		// table and answers any other value with exception 3; the two bytes are the value, high
		// byte first, sent to module 1's address.
		SolarTcpDataService.getInstance().sendModbusRequest(ModbusHelper.exWriteSingleRegister(1, 99, new byte[] { 0, 0x55 }), clear);
		// Waiting for the response makes sure the table is empty before the history screen reads
		// it.
		waitFor("the history cleared", () -> clear.response != null);

		Intent intent = tapAlertRow(R.id.fragment_alert_row_history);
		ActivityHistoryAlert history = Robolectric.buildActivity(ActivityHistoryAlert.class, intent).setup().get();
		// With no history, the update-time view carries the no-history text, so its becoming
		// visible marks the end of the read.
		waitFor("the empty history", () -> history.findViewById(R.id.fragmentalert_textview_update_time).getVisibility() == View.VISIBLE);
		assertEquals(history.getString(R.string.fragmentalert_txt_nohistoryalarm), text(history.getWindow().getDecorView(), R.id.fragmentalert_textview_update_time));
	}
}
