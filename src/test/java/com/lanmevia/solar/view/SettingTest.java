/*
 * Exercises the setting page of module ACCF23A10001 across its commands. A slave-address change is
 * either kept by the app alone or written to the device. Power on, power off and the clear
 * commands show in the next home read, and the rename and baud-rate change go over AT. The price
 * and three toggles must survive reopening the main activity. The helpers share the main and
 * setting fields, so openSetting must run before any of the others, and each helper ends with the
 * setting page shown.
 */
package com.lanmevia.solar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmevia.solar.DeviceTestCase;
import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.util.PreferencesUtils;
import com.lanmevia.solar.view.activity.ActivityLogin;
import com.lanmevia.solar.view.activity.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends DeviceTestCase {
	/**
	 * The main activity and its setting page; openSetting sets both, and readHome looks the page
	 * up again after switching tabs.
	 */
	private ActivityMain main;
	private View setting;

	@Before
	public void knownModule() {
		knownDevice("ACCF23A10001");
	}

	/** Opens module 1 on its setting page, once the home page's read is answered. */
	private void openSetting() {
		main = openHome();
		main.findViewById(R.id.activitymain_tab_setting).performClick();
		idleFor(1000);
		setting = page(main, 3);
	}

	/** Taps a row, fills the dialog's text field if given, and presses OK. */
	private AlertDialog enter(int row, int field, String value) {
		idleFor(700);
		// Clearing toasts first means any toast checked afterwards came from this entry and not an
		// earlier one.
		ShadowToast.reset();
		setting.findViewById(row).performClick();
		AlertDialog dialog = latestDialog();
		// A field of 0 means the row's dialog has nothing to fill, as for plain confirmations.
		if (field != 0) {
			((TextView) dialog.findViewById(field)).setText(value);
		}
		ok(dialog);
		return dialog;
	}

	/** Enters a slave address to write to the device and returns the confirmation asked for. */
	private AlertDialog tickedAddress(String slave) {
		idleFor(700);
		setting.findViewById(R.id.fragment_setting_button_address).performClick();
		AlertDialog dialog = latestDialog();
		((TextView) dialog.findViewById(R.id.fragmentsetting_edittext_deviceaddress)).setText(slave);
		((CheckBox) dialog.findViewById(R.id.fragmentsetting_checkbox_modifyaddress)).setChecked(true);
		ok(dialog);
		// With the device box ticked, OK opens a further dialog asking for confirmation; that
		// dialog is returned so the caller can accept or decline it.
		return latestDialog();
	}

	/** Confirms the command and waits for the device's acknowledgement. */
	private void confirm(int row) {
		AlertDialog ask = enter(row, 0, null);
		// The row's own dialog is the question, and once it is accepted a progress dialog waits
		// for the device's answer.
		assertEquals(app.getString(R.string.common_tip_sendcommand), shadowOf(ask).getMessage().toString());
		assertTrue(latestDialog() instanceof ProgressDialog);
		waitFor("the acknowledgement", () -> app.getString(R.string.common_tip_setok).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Reads the device again from the home page, then goes back to the setting page. */
	private String readHome(int id) {
		main.findViewById(R.id.activitymain_tab_home).performClick();
		idleFor(700);
		View home = page(main, 0);
		((TextView) home.findViewById(id)).setText("");
		// Because the field was emptied just before, the wait below sees the value from this
		// refresh rather than the one already shown.
		home.findViewById(R.id.nav_refresh).performClick();
		waitFor("the home values", () -> text(home, id).length() > 0);
		main.findViewById(R.id.activitymain_tab_setting).performClick();
		idleFor(700);
		// The setting page is looked up again after the tab switch, so later taps reach the page
		// as it now stands.
		setting = page(main, 3);
		return text(home, id);
	}

	@Test
	public void theSlaveAddressIsTheAppsOnlyOrWrittenToTheDevice() {
		openSetting();
		enter(R.id.fragment_setting_button_address, R.id.fragmentsetting_edittext_deviceaddress, "");
		assertEquals(app.getString(R.string.fragmentsetting_tip_deviceaddress_required), ShadowToast.getTextOfLatestToast());
		// Each entry gets the same tip: 0 and 256 lie outside 1..255, the range a StandIn module
		// accepts for register 97, and 1a is not a number.
		for (String refused : new String[] { "0", "256", "1a" }) {
			enter(R.id.fragment_setting_button_address, R.id.fragmentsetting_edittext_deviceaddress, refused);
			assertEquals(app.getString(R.string.fragmentsetting_tip_deviceaddress_length), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(1, SolarDevice.getInstance().getMbAddress());
		// a device address change that is not confirmed changes nothing
		tickedAddress("9").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, SolarDevice.getInstance().getMbAddress());
		assertEquals("1", text(setting, R.id.fragment_setting_textview_address));

		enter(R.id.fragment_setting_button_address, R.id.fragmentsetting_edittext_deviceaddress, "7");
		assertEquals(7, SolarDevice.getInstance().getMbAddress());
		// Without the device box the address changes only in the app, and the module still answers
		// as slave 1.
		assertEquals(1, device.module(0).slave());
		assertEquals("7", text(setting, R.id.fragment_setting_textview_address));

		// The app is pointed back at slave 1 so that the write of register 97 reaches the module,
		// which ignores frames for any other slave. The module answers from its new id 9, so the
		// home read that follows can only give Normal if the app now uses 9.
		SolarDevice.getInstance().setMbAddress(1);
		ok(tickedAddress("9"));
		waitFor("the acknowledgement", () -> app.getString(R.string.common_tip_setok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(9, device.module(0).slave());
		assertEquals("Normal", readHome(R.id.col00));
	}

	@Test
	public void powerAndClearingAreWrittenAndSeenInTheNextRead() {
		openSetting();
		// In a StandIn module, power off is register 96 with 0x00AA: status register 19 and output
		// register 13 both drop to 0, read as Waiting and 0 W. Power on sets status 2 and restores
		// the saved output.
		confirm(R.id.fragmentsetting_button_poweroff);
		assertEquals("Waiting", readHome(R.id.col00));
		assertEquals("0 W", readHome(R.id.col01));
		confirm(R.id.fragmentsetting_button_poweron);
		assertEquals("Normal", readHome(R.id.col00));
		// Clearing total energy zeroes registers 17-18, which reads as 0.0 kWh.
		confirm(R.id.fragment_setting_button_cleartotalenergy);
		assertEquals("0.0 kWh", readHome(R.id.col11));
		confirm(R.id.fragment_setting_button_clearAlerm);
		// Clearing alarms empties the module's history table, which is checked directly on the
		// module.
		assertEquals(0, device.module(0).inputRegister(0x0100));
	}

	@Test
	public void theModuleIsRenamedOverAT() {
		openSetting();
		enter(R.id.fragment_setting_button_moduleid, R.id.fragmentsetting_edittext_devicename, "ab");
		assertEquals(app.getString(R.string.fragmentsetting_tip_devicename_length), ShadowToast.getTextOfLatestToast());

		enter(R.id.fragment_setting_button_moduleid, R.id.fragmentsetting_edittext_devicename, "Roof123");
		waitFor("the rename", () -> app.getString(R.string.common_tip_setok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Roof123", device.module(0).moduleId());
		assertEquals("Roof123", SolarDevice.getInstance().getDeviceName());
		assertEquals("Roof123", text(setting, R.id.fragment_setting_textview_moduleid));

		// the module refuses a name with a comma: +ERR
		enter(R.id.fragment_setting_button_moduleid, R.id.fragmentsetting_edittext_devicename, "a,b,c");
		waitFor("the refusal", () -> app.getString(R.string.common_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Roof123", device.module(0).moduleId());
	}

	@Test
	public void aNewBaudRateResetsTheModuleAndReturnsToTheLogin() {
		openSetting();
		idleFor(700);
		setting.findViewById(R.id.fragmentsetting_button_baudrate).performClick();
		// Item 4 is expected to be 19200. In a StandIn module, only an AT+UART set command changes
		// the rate and only AT+Z counts a restart, so both must have been sent.
		shadowOf(latestDialog()).clickOnItem(4);
		waitFor("the restart dialog", () -> shadowOf((ProgressDialog) latestDialog()).getMessage().toString()
				.equals(app.getString(R.string.common_setok_restart)));
		assertEquals(19200, device.module(0).baudrate());
		assertEquals("19200", PreferencesUtils.getSharePreStr(app, "ACCF23A10001", "baud_rate"));
		waitFor("the module's restart", () -> device.module(0).restarts() == 1);

		// Within these five idle seconds after the restart dialog, the app finishes the main
		// activity and starts the login.
		idleFor(5000);
		assertTrue(main.isFinishing());
		assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePriceAndTogglesAreKeptAcrossRestarts() {
		openSetting();
		enter(R.id.fragmentsetting_button_price, R.id.fragmentsetting_edittext_price, "0");
		assertEquals(app.getString(R.string.common_input_invalid), ShadowToast.getTextOfLatestToast());
		enter(R.id.fragmentsetting_button_price, R.id.fragmentsetting_edittext_price, "abc");
		assertEquals(app.getString(R.string.common_input_invalid), ShadowToast.getTextOfLatestToast());
		enter(R.id.fragmentsetting_button_price, R.id.fragmentsetting_edittext_price, "0.25");
		assertEquals("0.25", text(setting, R.id.fragmentsetting_textview_price));

		int[] rows = { R.id.fragmentsetting_button_init, R.id.fragmentsetting_button_autoslaveid, R.id.fragmentsetting_button_autorefresh };
		int[] boxes = { R.id.fragmentsetting_checkbox_checkinit, R.id.fragmentsetting_checkbox_autoslaveid, R.id.fragmentsetting_checkbox_autorefresh };
		boolean[] toggled = new boolean[3];
		for (int i = 0; i < 3; i++) {
			// Each box is checked against the opposite of its starting state, so the test holds
			// whatever the stored defaults are.
			toggled[i] = !((CheckBox) setting.findViewById(boxes[i])).isChecked();
			idleFor(700);
			setting.findViewById(rows[i]).performClick();
			assertEquals(toggled[i], ((CheckBox) setting.findViewById(boxes[i])).isChecked());
		}
		// Finishing main and opening the setting page again rebuilds both, so the values checked
		// below must come from what was stored.
		main.finish();

		openSetting();
		assertEquals("0.25", text(setting, R.id.fragmentsetting_textview_price));
		// With the new price, 18.5 kWh × 0.25 = 4.625, shown as 4.62.
		assertEquals("$ 4.62", text(page(main, 0), R.id.col20));
		for (int i = 0; i < 3; i++) {
			assertEquals(toggled[i], ((CheckBox) setting.findViewById(boxes[i])).isChecked());
		}
	}
}
