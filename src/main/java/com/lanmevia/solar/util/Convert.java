/*
 * Turns a signed byte into 0..255; for example, (byte) 0xFF becomes 255.
 */
package com.lanmevia.solar.util;

public class Convert {

	public static int byteToInt(byte b) {
		return ModbusUtil.unsignedByteToInt(b);
	}
}
