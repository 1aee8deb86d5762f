/*
 * Checks the wire bytes of every request ModbusHelper builds, the CRC and hex helpers,
 * ShortBitField's bit access and the scan-answer parser. Expected frames are written as plain hex
 * and compared whole, so any change to register, count or CRC order shows up here.
 */
package com.lanmevia.solar.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hf.a11.model.Module;
import com.hf.a11.utils.Utils;
import com.lanmevia.solar.util.ModbusUtil;
import com.lanmevia.solar.util.ShortBitField;

import org.junit.Test;

public class FrameTest {

	/**
	 * The ints are truncated to bytes, so values such as 0xC4 can be written unsigned.
	 */
	private static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
		}
		return data;
	}

	@Test
	public void theRequestsAreWholeRtuFrames() {
		// 0x16 = 22 registers; 0x71 0xC4 is the CRC, low byte first.
		assertArrayEquals(bytes(0x01, 0x04, 0x00, 0x00, 0x00, 0x16, 0x71, 0xC4), ModbusHelper.exReadData(1));
		assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x12, 0x00, 0x01, 0x24, 0x0F), ModbusHelper.exReadStateEnable(1));
		// 0x3D = 61 alarm bits, and register 18 in the line above is 0x12.
		assertArrayEquals(bytes(0x01, 0x02, 0x00, 0x00, 0x00, 0x3D, 0xB9, 0xDB), ModbusHelper.exReadAlert(1));
		assertArrayEquals(bytes(0x01, 0x04, 0x01, 0x00, 0x00, 0x14, 0xF1, 0xF9), ModbusHelper.exReadHistoryAlert(1));
		// Register 96 is 0x60; the value bytes 00 AA are copied high byte first.
		assertArrayEquals(bytes(0x02, 0x06, 0x00, 0x60, 0x00, 0xAA, 0x09, 0x98), ModbusHelper.exWriteSingleRegister(2, 96, bytes(0x00, 0xAA)));
		assertArrayEquals(bytes(0x01, 0x06, 0x00, 0x61, 0x00, 0xFF, 0x98, 0x54), ModbusHelper.exModifySlaveId(1, 255));
	}

	@Test
	public void theCrcIsModbusLowByteFirst() {
		// "123456789" is the standard CRC-16/Modbus check input; the offset-2 case shows that the
		// offset is honoured.
		assertArrayEquals(new int[] { 0x37, 0x4B }, ModbusUtil.calculateCRC("123456789".getBytes(), 0, 9));
		assertArrayEquals(new int[] { 0x37, 0x4B }, ModbusUtil.calculateCRC("xx123456789".getBytes(), 2, 9));
		assertEquals("01 FF", ModbusUtil.toHex(bytes(0x01, 0xFF)));
	}

	@Test
	public void shortBitFieldSetsAndReadsEveryBit() {
		ShortBitField field = new ShortBitField((short) 0x1234);
		assertArrayEquals(bytes(0x12, 0x34), field.toArray());
		// Index 0 is the lowest bit: 0x34 has bit 2 set but not bit 0.
		assertTrue(field.getBitOfIndex(2));
		assertFalse(field.getBitOfIndex(0));
		// Setting bit 15 gives 0x9234, and clearing bit 2 then gives 0x9230; calls chain and
		// change the field itself.
		assertArrayEquals(bytes(0x92, 0x30), field.setBitOfIndex(15, true).setBitOfIndex(2, false).toArray());
		assertTrue(field.getBitOfIndex(15));
	}

	@Test
	public void onlyAThreeFieldScanAnswerIsAModule() {
		Module module = Utils.decodeBroadcast2Module("127.0.0.2,ACCF23A10002,SOLAR002");
		assertEquals("127.0.0.2", module.getIp());
		assertEquals("ACCF23A10002", module.getMac());
		assertEquals("SOLAR002", module.getModuleID());
		// These are rejected in turn: one field, five fields, two fields, and an empty middle
		// field.
		for (String other : new String[] { "HF-A11ASSISTHREAD", "+ok=9600,8,1,NONE,NFC\r\n\r\n", "10.0.0.9,ACCF23A10002", "10.0.0.9,,SOLAR" }) {
			assertNull(other, Utils.decodeBroadcast2Module(other));
		}
	}
}
