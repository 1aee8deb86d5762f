package com.lanmevia.solar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanmevia.solar.util.PreferencesUtils;
import com.lanmevia.solar.view.R;
import com.lanmevia.solar.view.activity.ActivityMain;
import com.lanmevia.solar.view.activity.Const;
import com.lanmevia.solar.view.activity.SolarTcpDataService;
import com.lanmevia.solar.view.activity.SolarUdpDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * Runs the app under Robolectric against the device stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestCase {
	/**
	 * IP, MAC, module id and a fourth field; openDevice uses only the first three.
	 */
	public static final String MODULE1 = "127.0.0.1,ACCF23A10001,SOLAR001,1";
	public static final String MODULE2 = "127.0.0.2,ACCF23A10002,SOLAR002,2";
	protected StandIn device;
	protected Application app;

	@Before
	public void startDevice() {
		app = RuntimeEnvironment.getApplication();
		device = StandIn.start(MODULE1, MODULE2);
		// Robolectric's clock starts near zero: move it past the click debounces.
		idleFor(2000);
	}

	@After
	public void stopDevice() {
		// The services are single instances that outlive a test. Closing them keeps one test's
		// session out of the next.
		SolarUdpDataService.getInstance().closeActions();
		SolarTcpDataService.getInstance().closeActions();
		device.stop();
	}

	/** Idles the main looper while the sockets work, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// A real-time deadline of ten seconds: the sockets run on their own threads, while
		// Robolectric's main looper runs only when idled.
		long end = System.nanoTime() + 10_000_000_000L;
		while (System.nanoTime() < end) {
			// Runs what the socket threads posted to the main thread, such as ATCommand's
			// callbacks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Advances Robolectric's clock, running what falls due. */
	public static void idleFor(long millis) {
		// Moves only the fake clock; socket threads get no extra time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog's OK, whose listener runs from the main looper. */
	public static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 0 ms runs what the click posted without moving the clock.
		idleFor(0);
	}

	/** The app has run before and knows the module, so opening it reads no baud rate. */
	protected void knownDevice(String mac) {
		PreferencesUtils.putSharePre(app, Const.APP_IS_FIRST_RUNNING, false);
		PreferencesUtils.putSharePre(app, Const.BAUD_RATE_INIT_CHECK, false);
		// Sets the module's MAC key false in the same "config" file PreferencesUtils reads. Mode 0
		// is MODE_PRIVATE.
		app.getSharedPreferences("config", 0).edit().putBoolean(mac, false).commit();
	}

	/** The view of page 0..3 of ActivityMain's pager: home, data, alert, setting. */
	public static View page(ActivityMain main, int position) {
		// The tag FragmentPagerAdapter gives its pages. A page not yet created has no fragment
		// under it.
		String tag = "android:switcher:" + R.id.main_fragmentContent + ":" + position;
		return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Opens module 1 and waits until its home page has read the device. */
	public static ActivityMain openHome() {
		ActivityMain main = openDevice(MODULE1);
		waitFor("the home values", () -> "Normal".equals(text(page(main, 0), R.id.col00)));
		return main;
	}

	/** Opens ActivityMain as the device list does for a tapped row. */
	public static ActivityMain openDevice(String spec) {
		String[] module = spec.split(",");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class);
		intent.putExtra("ip", module[0]);
		intent.putExtra("mac_", module[1]);
		intent.putExtra("moduleid_", module[2]);
		return Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
	}
}
