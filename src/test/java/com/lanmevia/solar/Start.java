/*
 * Walks the app from login to the home page with no assertions; only a waitFor timing out after 10
 * s fails it. Each screen is built by Robolectric from the Intent the previous activity started,
 * read through shadowOf(...).getNextStartedActivity(). Output goes to standard out: the login
 * title, the scan toast and rows, then the home page's eight labelled values.
 */
package com.lanmevia.solar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanmevia.solar.view.R;
import com.lanmevia.solar.view.activity.ActivityDeviceList;
import com.lanmevia.solar.view.activity.ActivityLogin;
import com.lanmevia.solar.view.activity.ActivityMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (mvn -q test -Dtest=Start): Robolectric hosts the app against the device stand-in and
 * this class does the host's part: it launches ActivityLogin, presses Enter, waits for the scan,
 * taps the first module and prints what the screens show.
 */
public class Start extends DeviceTestCase {

	@Test
	public void run() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		System.out.println("Login: " + text(login.getWindow().getDecorView(), R.id.activitylogin_title));
		login.findViewById(R.id.activitylogin_imagebutton_enter).performClick();

		// The Enter click only records an Intent; Robolectric starts nothing on its own, so the
		// next activity is built from that Intent.
		Intent next = shadowOf(login).getNextStartedActivity();
		ActivityDeviceList list = Robolectric.buildActivity(ActivityDeviceList.class, next).setup().get();
		// The device list shows a toast when it finishes, so waiting for any toast waits for the
		// scan.
		waitFor("the scan", () -> ShadowToast.getTextOfLatestToast() != null);
		System.out.println("Device list: " + ShadowToast.getTextOfLatestToast());
		ListView rows = (ListView) list.findViewById(R.id.devicelist_listview);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			System.out.println("  " + rows.getAdapter().getItem(i));
		}
		// Tapping row 0 makes the list start ActivityMain, which is then built from that Intent.
		shadowOf(rows).performItemClick(0);

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, shadowOf(list).getNextStartedActivity()).setup().get();
		View home = page(main, 0);
		// The wait is for more than one character rather than a fixed text, so any value read from
		// the device ends it.
		waitFor("the home values", () -> text(home, R.id.col00).length() > 1);
		System.out.println("Home of " + text(home, R.id.nav_name) + ":");
		// labels and values are paired by index; both hold eight entries, in the home page's row
		// and column order.
		int[] labels = { R.string.fragmenthome_c00_systemstate, R.string.fragmenthome_c01_power, R.string.fragmenthome_c10_dailyenergy,
				R.string.fragmenthome_c11_totalenergy, R.string.fragmenthome_c20_dailyprofit, R.string.fragmenthome_c21_totalprofit,
				R.string.fragmenthome_c30_dailyreduce, R.string.fragmenthome_c31_totalreduce };
		int[] values = { R.id.col00, R.id.col01, R.id.col10, R.id.col11, R.id.col20, R.id.col21, R.id.col30, R.id.col31 };
		for (int i = 0; i < labels.length; i++) {
			System.out.println("  " + main.getString(labels[i]) + ": " + text(home, values[i]));
		}
		System.out.println("Last message: " + ShadowToast.getTextOfLatestToast());
	}
}
