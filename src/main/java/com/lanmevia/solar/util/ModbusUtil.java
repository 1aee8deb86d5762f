/*
 * Byte helpers for Modbus frames: unsigned conversion, CRC-16/Modbus and hex dumps.
 */
package com.lanmevia.solar.util;

public class ModbusUtil {

	public static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * CRC-16/Modbus of data[offset..offset+length), as the two bytes in wire order: low byte first.
	 */
	public static int[] calculateCRC(byte[] data, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				// Reflected polynomial 0xA001, one bit per step, starting from 0xFFFF.
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		// For "123456789" the CRC is 0x4B37, returned as {0x37, 0x4B}.
		return new int[] { crc & 0xFF, crc >>> 8 };
	}

	public static String toHex(byte[] data) {
		return toHex(data, 0, data.length);
	}

	public static String toHex(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			sb.append(String.format("%02X ", data[i] & 0xFF));
		}
		// trim removes the last separator: {0x01, 0xFF} gives "01 FF", and an empty range gives
		// "".
		return sb.toString().trim();
	}
}
