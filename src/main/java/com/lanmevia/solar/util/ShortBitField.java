/*
 * Holds a 16-bit value whose bits are read or set by index 0-15, with bit 0 as the least
 * significant, and exports it as two bytes, high byte first; setBitOfIndex changes the value in
 * place and returns this, so calls can chain.
 */
package com.lanmevia.solar.util;

public class ShortBitField {
	private short value = 0;

	public ShortBitField(short value) {
		super();
		this.value = value;
	}

	public byte[] toArray() {
		byte[] data = new byte[2];
		// For example, 0x1234 gives {0x12, 0x34}.
		data[0] = (byte) ((value & 0xFF00) >>> 8);
		data[1] = (byte) ((value & 0x00FF) >>> 0);
		return data;
	}

	/**
	 * 获取第index位，返回为true或false，这里boolean是将1转为true
	 * 
	 * @param index
	 *            0-15
	 * @return boolean
	 * */
	public boolean getBitOfIndex(int index) {
		// (value >>> index) 是将第index位以下的都移走，然后下面一行代码(& 1)是将第0位取出来
		int result = (value >>> index) & 1;
		return result == 0 ? false : true;
	}

	/**
	 * 设置第index位为result值
	 * 
	 * @param index
	 *            0-15
	 * @param result
	 *            the value
	 * @return this object
	 * */
	public ShortBitField setBitOfIndex(int index, boolean result) {
		boolean[] array = new boolean[16];
		for (int i = 0; i < 16; i++) {
			int bit = (value >>> i) & 1;
			if (bit == 1) {
				array[i] = true;
			} else {
				array[i] = false;
			}
		}
		// An index outside 0-15 throws ArrayIndexOutOfBoundsException here, before value is
		// cleared, so the old value stays unchanged.
		array[index] = result;
		value = 0x0000;
		for (int i = 0; i < 16; i++) {
			short temp = 1;
			if (array[i] == true) {
				temp = (short) (temp << i);
				// Example: value 5 with index 1 set to true rebuilds as 1 + 2 + 4 = 7.
				value += temp;
			}
		}

		return this;
	}
}
