/*
 * Decodes one 4-byte history alert record: an unsigned 16-bit id followed by an unsigned 16-bit
 * value, both big-endian.
 */
package com.lanmevia.solar.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SolarHistoryAlertSignal {
	public int id;
	public String val;
	public String name;
	private int _value;
	private boolean success = false;
	
	public void decode(byte[] data){
		
		byte[] temp = new byte[4];
		
		System.arraycopy(data, 0, temp, 2, 2);
    	ByteBuffer bb = ByteBuffer.wrap(temp);
    	bb.order(ByteOrder.BIG_ENDIAN);
    	id = bb.getInt();
		
		// The upper two bytes stay zero from the first read, so the value is also read as
		// unsigned.
		System.arraycopy(data, 2, temp, 2, 2);
		
		bb = ByteBuffer.wrap(temp);
		bb.order(ByteOrder.BIG_ENDIAN);
		_value = bb.getInt();
		
		val = String.valueOf(_value);
		
		// Only ids from 1 to 62 count as a valid alert.
		if(id > 0 && id <= 62)
			success = true;
		else
			success = false;
	}

	public boolean isSuccess() {
		return success;
	}

}
