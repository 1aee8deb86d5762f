/*
 * Holds one discrete input point, whose val holds its decoded bit, 0 or 1.
 */
package com.lanmevia.solar.device;

public class SolarDigitalSignal {
	public int address; /* modbus 寄存器 地址*/
	public String name;
	public int val;
	public boolean reserved;	
}
