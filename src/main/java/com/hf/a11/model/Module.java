package com.hf.a11.model;

/**
 * A Wi-Fi module found by the scan: its row number, IP, MAC and module id.
 */
public class Module {
	/**
	 * Zero until setId; the constructor leaves it unset.
	 */
	private int id;
	private String ip;
	private String mac;
	private String moduleID;

	public Module(String ip, String mac, String moduleID) {
		this.ip = ip;
		this.mac = mac;
		this.moduleID = moduleID;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public String getMac() {
		return mac;
	}

	public String getModuleID() {
		return moduleID;
	}
}
