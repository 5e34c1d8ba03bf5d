/*
 * Holds a device's IP and MAC address as given to the constructor.
 */
package com.selletra.mcu.core;

public class PdncDeviceInfo {

	public String ip;
	public String mac;
	
	public PdncDeviceInfo(String ip, String mac){
		this.ip = ip;
		this.mac = mac;
	}
	
}
