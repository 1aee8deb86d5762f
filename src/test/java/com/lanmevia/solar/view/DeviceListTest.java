/*
 * Runs the device-list scan twice against two loopback modules. It checks that each module is
 * listed once and that refresh empties the list and scans again. It also checks that tapping a row
 * opens the main activity with that module's address, MAC and module id and finishes the list.
 */
package com.lanmevia.solar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmevia.solar.DeviceTestCase;
import com.lanmevia.solar.view.activity.ActivityDeviceList;
import com.lanmevia.solar.view.activity.ActivityMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DeviceListTest extends DeviceTestCase {

	@Test
	public void theScanListsEachModuleOnceAndATapOpensIt() throws InterruptedException {
		ActivityDeviceList list = Robolectric.buildActivity(ActivityDeviceList.class).setup().get();
		long scanStart = System.nanoTime();
		final ListView rows = (ListView) list.findViewById(R.id.devicelist_listview);

		waitFor("the scan to end", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Found 2 devices", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows.getAdapter().getCount());
		// populateItems makes the ListView create its child views, so that getChildAt(1), the
		// second module's row, exists.
		shadowOf(rows).populateItems();
		View row = rows.getChildAt(1);
		assertEquals("SOLAR002", ((TextView) row.findViewById(R.id.activity_devicelist_listitem_name)).getText().toString());
		assertEquals("127.0.0.2", ((TextView) row.findViewById(R.id.activity_devicelist_listitem_ip)).getText().toString());

		// Refresh is taken 5 s (wall clock) after the last scan: a new scan, toasted again.
		Thread.sleep(Math.max(0, 5100 - (System.nanoTime() - scanStart) / 1000000));
		ShadowToast.reset();
		list.findViewById(R.id.devicelist_refresh).performClick();
		// The scan thread only posts each answer: the list behind the adapter changes on the UI thread.
		Thread.sleep(500);
		assertEquals(0, rows.getAdapter().getCount());
		waitFor("the second scan", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(2, rows.getAdapter().getCount());

		shadowOf(rows).performItemClick(1);

		Intent main = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		assertEquals("127.0.0.2", main.getStringExtra("ip"));
		assertEquals("ACCF23A10002", main.getStringExtra("mac_"));
		assertEquals("SOLAR002", main.getStringExtra("moduleid_"));
		assertTrue(list.isFinishing());
	}
}
