package com.selletra.mcu.core;

public class Property {
	/**
	 * The PDNC port: devices take query and configure packets on it and answer from it.
	 */
	public final static int PDNC_PORT = 53566;
	/**
	 * Largest UDP payload over IPv4: 65535 - 20 (IP header) - 8 (UDP header) = 65507.
	 */
	public final static int MAX_PACKET_SIZE = 65507;
}
