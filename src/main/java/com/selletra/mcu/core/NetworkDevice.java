/*
 * Holds the details of one network device in public fields that callers read and write directly.
 * Only bestMatchOrder also has a getter and setter, so bean-style code can reach it by property
 * name.
 */
package com.selletra.mcu.core;

public class NetworkDevice {
	public String ip;
	public String mac;
	public String uid;
	public String name;
	public String contact;
	public String location;
	public Long uptime;
	public Integer type;
	public boolean bestMatch;
	public int bestMatchOrder;
	public String redundantPolicy;
	public String fw;
	public String netmask;
	public String gateway;
	public boolean usedhcp;
	public String v3uptime;
	public String v3boots;
	public String modifiedtime;
	
	
	public int getBestMatchOrder() {
		return bestMatchOrder;
	}
	public void setBestMatchOrder(int bestMatchOrder) {
		this.bestMatchOrder = bestMatchOrder;
	}
	
	
}
