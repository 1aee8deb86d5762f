/*
 * Checks the password gate in front of the inverter-enable screen and the screen itself. Wrong
 * passwords toast an error and start nothing, while the right one starts ActivityInvertorEnable.
 * That screen's nine checkboxes must mirror the enable bits, and a confirmed toggle of bit 1 must
 * be written to holding register 18.
 */
package com.lanmevia.solar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmevia.solar.DeviceTestCase;
import com.lanmevia.solar.view.activity.ActivityInvertorEnable;
import com.lanmevia.solar.view.activity.ActivityMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InvertorEnableTest extends DeviceTestCase {

	private static boolean checked(ActivityInvertorEnable screen, int bit) {
		// Row i of the table layout shows enable bit i, and its CheckBox is the row's second
		// child.
		RelativeLayout row = (RelativeLayout) ((android.view.ViewGroup) screen.findViewById(R.id.activity_invertor_enable_layout_table)).getChildAt(bit);
		return ((CheckBox) row.getChildAt(1)).isChecked();
	}

	@Test
	public void aPasswordOpensTheNineBitsAndAToggleReachesTheDevice() {
		knownDevice("ACCF23A10001");
		ActivityMain main = openHome();
		main.findViewById(R.id.activitymain_tab_setting).performClick();
		idleFor(1000);
		View setting = page(main, 3);
		for (String password : new String[] { "ad", "admin1", "admin" }) {
			idleFor(700);
			setting.findViewById(R.id.fragment_setting_button_invertor_enable).performClick();
			AlertDialog dialog = latestDialog();
			((TextView) dialog.findViewById(R.id.fragmentsetting_edittext_password)).setText(password);
			ok(dialog);
			// getNextStartedActivity removes the intent it returns, so each pass sees only what
			// its own password started.
			Intent started = shadowOf(main).getNextStartedActivity();
			if (password.equals("admin")) {
				assertEquals(ActivityInvertorEnable.class.getName(), started.getComponent().getClassName());
			} else {
				assertEquals(app.getString(R.string.fragmentsetting_tip_password_error), ShadowToast.getTextOfLatestToast());
				assertNull(started);
			}
		}

		ActivityInvertorEnable screen = Robolectric.buildActivity(ActivityInvertorEnable.class).setup().get();
		waitFor("the enable bits", () -> screen.findViewById(R.id.activity_invertor_enable_layout_table).getVisibility() == View.VISIBLE);
		for (int bit = 0; bit < 9; bit++) {
			// The shift binds tighter than the AND, so this tests bit 'bit' of 0x0155 (binary 1
			// 0101 0101): bits 0, 2, 4, 6 and 8 are expected checked and the rest not.
			assertEquals("bit " + bit, (0x0155 >> bit & 1) == 1, checked(screen, bit));
		}

		screen.findViewById(R.id.activity_invertor_enable_button_invertor_enable_state1).performClick();
		ok(latestDialog());
		waitFor("the write", () -> checked(screen, 1));
		assertEquals(app.getString(R.string.common_tip_setok), ShadowToast.getTextOfLatestToast());
		// Turning bit 1 on gives 0x0155 | 0x0002 = 0x0157.
		assertEquals(0x0157, device.module(0).holding(18));
	}
}
