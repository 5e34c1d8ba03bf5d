/*
 * Parse outcome: a code string that defaults to "-1", and a device that stays null until set.
 */
package com.selletra.mcu.core;

public class PdncParsedResult {
	public String code_str;
	public NetworkDevice newdevice;
	public PdncParsedResult() {
		code_str="-1";
		newdevice=null;
	}
}
