/*
 * Feeds SolarDevice hand-built reply frames and checks what it decodes: frame validity, analog
 * scaling, alarm bits, history slots and per-module settings. reply and withCrc build frames the
 * same way ModbusHelper builds requests, with the CRC low byte first. init runs before each test
 * with module 1's MAC, which sets the slave id the device accepts.
 */
package com.lanmevia.solar.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmevia.solar.util.ModbusUtil;
import com.lanmevia.solar.util.PreferencesUtils;
import com.lanmevia.solar.view.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SolarDeviceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SolarDevice device = SolarDevice.getInstance();

	@Before
	public void init() {
		device.init(context, "ACCF23A10001");
	}

	/** A reply frame: slave, function, byte count, data, CRC. */
	private static byte[] reply(int slave, int function, int... data) {
		// Slave, function and byte count take three bytes, and the CRC takes two; for example,
		// reply(1, 3, 0x01, 0x55) gives 01 03 02 01 55 plus the CRC, seven bytes.
		byte[] frame = new byte[data.length + 5];
		frame[0] = (byte) slave;
		frame[1] = (byte) function;
		frame[2] = (byte) data.length;
		for (int i = 0; i < data.length; i++) {
			frame[3 + i] = (byte) data[i];
		}
		return withCrc(frame);
	}

	private static byte[] withCrc(byte[] frame) {
		// The CRC covers everything except its own two slots.
		int[] crc = ModbusUtil.calculateCRC(frame, 0, frame.length - 2);
		frame[frame.length - 2] = (byte) crc[0];
		frame[frame.length - 1] = (byte) crc[1];
		return frame;
	}

	private int decode(byte[] frame) {
		return device.decode(frame, frame.length);
	}

	@Test
	public void onlyAWholeReplyFromThisSlaveDecodes() {
		// A reply from slave 1 decodes; the same reply from slave 2 does not.
		byte[] good = reply(1, 0x03, 0x01, 0x55);
		assertTrue(device.decodable(good, good.length));
		assertFalse(device.decodable(reply(2, 0x03, 0x01, 0x55), 7));
		byte[] badCrc = good.clone();
		// Flips one bit of the CRC high byte, index 6.
		badCrc[6] ^= 1;
		assertFalse(device.decodable(badCrc, 7));
		// Six bytes drops the CRC high byte.
		assertFalse(device.decodable(Arrays.copyOf(good, 6), 6));
		// A function code with its high bit set is a Modbus exception reply, and it must not
		// decode.
		assertFalse(device.decodable(withCrc(new byte[] { 1, (byte) 0x84, 0x02, 0, 0 }), 5));
		// A write-single-register reply echoes the request: register 0x0060, value 0x0055, then
		// the CRC, eight bytes in all; decode returns 6.
		byte[] echo = withCrc(new byte[] { 1, 0x06, 0, 0x60, 0, 0x55, 0, 0 });
		assertEquals(0x06, decode(echo));
		// One extra zero byte on the echo is rejected.
		assertFalse(device.decodable(Arrays.copyOf(echo, 9), 9));
		// The test expects -1 for a well-formed reply with function 0x05.
		assertEquals(-1, decode(reply(1, 0x05, 0, 0)));
	}

	@Test
	public void analogValuesFollowTheTable() {
		// 22 registers, two bytes each, high byte first, matching exReadData's count of 22.
		int[] registers = new int[44];
		// 0x0200 = 512, read as 5.12 with two decimals.
		registers[1 * 2] = 0x02; registers[1 * 2 + 1] = 0x00; // 5.12 A
		// 0xFFCC read as signed is -52, which gives -5.2 with one decimal.
		registers[10 * 2] = 0xFF; registers[10 * 2 + 1] = 0xCC; // -5.2 °C, signed
		registers[12 * 2] = 0xFF; registers[12 * 2 + 1] = 0xFE; // 65534 kΩ, unsigned
		// 0xFF9D read as signed is -99, which gives -0.99.
		registers[14 * 2] = 0xFF; registers[14 * 2 + 1] = 0x9D; // -0.99
		// Registers 17 and 18 together form 0x80000001 = 2147483649, and one decimal gives
		// 214748364.9.
		registers[17 * 2] = 0x80; registers[17 * 2 + 3] = 0x01; // 4 bytes, unsigned
		// A state of 3 reads "Fault"; a state of 5 reads "N/A".
		registers[19 * 2 + 1] = 3;
		assertEquals(4, decode(reply(1, 0x04, registers)));

		assertEquals("5.12", device.getSignal(1).val);
		assertEquals("-5.2", device.getSignal(10).val);
		assertEquals("65534", device.getSignal(12).val);
		assertEquals("-0.99", device.getSignal(14).val);
		assertEquals("214748364.9", device.getSignal(17).val);
		assertEquals("Fault", device.getSignal(19).val);
		assertEquals("Power factor", device.getSignal(14).name);
		assertEquals("Grid voltage(V)", device.getSignal(6).name);
		assertTrue(device.getUpdateTime() != null);

		registers[19 * 2 + 1] = 5;
		decode(reply(1, 0x04, registers));
		assertEquals("N/A", device.getSignal(19).val);
	}

	@Test
	public void alarmBitsAndHistorySlotsAreNamed() {
		String[] names = context.getResources().getStringArray(R.array.digital);
		// Coils pack low bit first: 0x84 sets bits 2 and 7, byte 1's 0x80 sets bit 15, byte 5's
		// 0x01 sets bit 40, and byte 7's 0x10 sets bit 60.
		assertEquals(2, decode(reply(1, 0x02, 0x84, 0x80, 0, 0, 0, 0x01, 0, 0x10)));
		for (int bit = 0; bit < 61; bit++) {
			boolean active = bit == 2 || bit == 7 || bit == 15 || bit == 40 || bit == 60;
			assertEquals("bit " + bit, active ? 1 : 0, device.getDigitalSignal(bit).val);
		}
		// Bit 7 is reserved yet still reads as 1.
		assertTrue(device.getDigitalSignal(7).reserved && device.getDigitalSignal(23).reserved);
		assertFalse(device.getDigitalSignal(2).reserved);

		// Ten slots of two registers each, alarm number then value, low bytes at odd indexes.
		int[] slots = new int[40];
		slots[1] = 3; slots[3] = 1;      // alarm 3, value 1
		slots[5] = 61; slots[7] = 2;     // the last named alarm
		slots[9] = 63;                   // out of range
		assertEquals(4, decode(reply(1, 0x04, slots)));
		SolarHistoryAlertSignal first = device.getHistoryAlerts().get(0);
		assertTrue(first.isSuccess());
		// Alarm numbers count from 1, so alarm 3 is names[2] and alarm 61 is names[60].
		assertEquals(names[2], first.name);
		assertEquals("1", first.val);
		assertEquals(names[60], device.getHistoryAlerts().get(1).name);
		// Slot 2 holds alarm 63, and slot 3 is all zero, so it holds alarm 0; both fall outside
		// 1..61.
		assertFalse(device.getHistoryAlerts().get(2).isSuccess());
		assertFalse(device.getHistoryAlerts().get(3).isSuccess());
	}

	@Test
	public void settingsDefaultToOnAndNil() {
		assertTrue(PreferencesUtils.getSharePreBoolean(context, "auto_refresh_data"));
		assertEquals("nil", PreferencesUtils.getSharePreStr(context, "price_of_energy"));
		assertEquals("nil", PreferencesUtils.getSharePreStr(context, "ACCF23A10001", "baud_rate"));
		// This is written to the module's own file, so the "config" file still reads "nil".
		PreferencesUtils.putSharePre(context, "ACCF23A10001", "baud_rate", "19200");
		PreferencesUtils.putSharePre(context, "auto_refresh_data", false);
		assertEquals("nil", PreferencesUtils.getSharePreStr(context, "baud_rate"));
		assertEquals("19200", PreferencesUtils.getSharePreStr(context, "ACCF23A10001", "baud_rate"));
		assertFalse(PreferencesUtils.getSharePreBoolean(context, "auto_refresh_data"));

		// the slave id is kept per module, under its MAC
		device.setMbAddress(7);
		// init reads the slave id back from module 1's settings, and the other module gets the
		// default, 1.
		device.init(context, "ACCF23A10001");
		assertEquals(7, device.getMbAddress());
		device.init(context, "ACCF23A10002");
		assertEquals(1, device.getMbAddress());
	}
}
