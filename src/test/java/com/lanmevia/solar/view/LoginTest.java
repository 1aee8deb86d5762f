/*
 * Tests the login screen, which needs no device, so the class runs on RobolectricTestRunner
 * directly instead of extending DeviceTestCase. Enter moves on to the device list only while a
 * network is active. Back asks before exiting, while the exit menu item ends the process.
 */
package com.lanmevia.solar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lanmevia.solar.view.activity.ActivityDeviceList;
import com.lanmevia.solar.view.activity.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.lanmevia.solar.DeviceTestCase;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void enterOpensTheDeviceListWithANetworkUp() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		assertEquals("Solar View V1.0", ((TextView) login.findViewById(R.id.activitylogin_title)).getText().toString());

		// Robolectric's default ConnectivityManager reports an active network, which is what lets
		// enter go on in this test.
		login.findViewById(R.id.activitylogin_imagebutton_enter).performClick();

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivityDeviceList.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void enterWithoutANetworkStays() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Setting the active network info to null makes the shadow report no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

		login.findViewById(R.id.activitylogin_imagebutton_enter).performClick();

		assertEquals(login.getString(R.string.login_notConnected), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void backAsksBeforeExitingAndTheMenuExits() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(DeviceTestCase.latestDialog().isShowing());
		// ShadowProcess only records killProcess calls and the JVM keeps running; the back dialog
		// on its own must not have ended the process.
		assertTrue(!ShadowProcess.wasKilled(android.os.Process.myPid()));

		// Calling onOptionsItemSelected directly selects the item without opening the menu.
		login.onOptionsItemSelected(new RoboMenuItem(R.id.login_exit));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
