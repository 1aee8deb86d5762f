/*
 * Holds one Modbus analog reading and turns its raw big-endian register bytes into a display
 * string, scaled by its decimal digit count.
 */
package com.lanmevia.solar.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SolarAnalogSignal {
	public int address; /* modbus 寄存器 地址*/
	public String name;
	public String type;

	public String val="0";
	public int length; /*modbus 寄存器 所占字节空间*/
	public int digit; /* 小数点位数 */
	public String unit; /*单位*/
	public boolean signed;
	
	public SolarAnalogSignal(){}
	
	public SolarAnalogSignal(int address, int length, int digit, String name) {
		this.address = address;
		this.length = length;
		this.digit = digit;
		this.name = name;
		this.signed = false;
	}

	/**
	 * A 2-byte value is read as a short when signed, or zero-padded to an int otherwise, so bytes
	 * FF FE give -2 signed and 65534 unsigned. A 4-byte value works the same way with int and
	 * long, and any other length leaves the value at 0.
	 */
	public void decode(byte[] data) {
		long temp = 0;
		
		/*短整数*/
		if(length == 2){
			if (signed) {
				ByteBuffer bb = ByteBuffer.wrap(data);
				bb.order(ByteOrder.BIG_ENDIAN);
				temp = bb.getShort();
			}else{
				byte[] pad = new byte[4];
				System.arraycopy(data, 0, pad, 2, 2);
				ByteBuffer bb = ByteBuffer.wrap(pad);
				bb.order(ByteOrder.BIG_ENDIAN);
				temp = bb.getInt();
			}
		}else if(length == 4){
			if (signed) {
				ByteBuffer bb = ByteBuffer.wrap(data);
				bb.order(ByteOrder.BIG_ENDIAN);
				temp = bb.getInt();
			}else{
				byte[] pad = new byte[8];
				System.arraycopy(data, 0, pad, 4, 4);
				ByteBuffer bb = ByteBuffer.wrap(pad);
				bb.order(ByteOrder.BIG_ENDIAN);
				temp = bb.getLong();
			}
		}

		// Dividing by ten once per digit, then formatting with that many decimals, turns raw 1234
		// with digit 2 into "12.34".
		if (digit > 0) {
			int i = digit;
			double result = temp;
			while (i > 0) {
				result /= 10;
				i--;
			}
			val = String.format("%."+digit+"f", result);
		} else {
			val = String.valueOf(temp);
		}
	}
}
