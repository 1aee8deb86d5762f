package com.lanmevia.solar.modbus;

import com.lanmevia.solar.util.ModbusUtil;

/**
 * Modbus RTU request frames for the inverter: slave, function, register, count or value, CRC.
 */
public class ModbusHelper {

	/** Input registers 0x0000..0x0015: the analog table. */
	public static byte[] exReadData(int slave) {
		return frame(slave, 0x04, 0x0000, 22);
	}

	/** Discrete inputs 0..60: the alarm bits. */
	public static byte[] exReadAlert(int slave) {
		return frame(slave, 0x02, 0, 61);
	}

	/** Input registers 0x0100..0x0113: ten history alarms. */
	public static byte[] exReadHistoryAlert(int slave) {
		return frame(slave, 0x04, 0x0100, 20);
	}

	/** Holding register 18: the inverter enable bits. */
	public static byte[] exReadStateEnable(int slave) {
		return frame(slave, 0x03, 18, 1);
	}

	public static byte[] exWriteSingleRegister(int slave, int register, byte[] value) {
		// value[0] is the high byte; value needs at least two bytes.
		return frame(slave, 0x06, register, ((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
	}

	/** Holding register 97: the slave id. */
	public static byte[] exModifySlaveId(int slave, int newId) {
		return frame(slave, 0x06, 97, newId);
	}

	/**
	 * Eight bytes: register and value big-endian, then the CRC of the first six, low byte first.
	 * exReadData(1) gives 01 04 00 00 00 16 71 C4. The slave and both 16-bit fields keep only
	 * their low bits.
	 */
	private static byte[] frame(int slave, int function, int register, int value) {
		byte[] adu = new byte[] { (byte) slave, (byte) function, (byte) (register >> 8), (byte) register,
				(byte) (value >> 8), (byte) value, 0, 0 };
		int[] crc = ModbusUtil.calculateCRC(adu, 0, 6);
		adu[6] = (byte) crc[0];
		adu[7] = (byte) crc[1];
		return adu;
	}
}
