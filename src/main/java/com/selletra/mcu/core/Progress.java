/*
 * Mutable progress holder with a percentage and a found count, both starting at zero.
 */
package com.selletra.mcu.core;

public class Progress {
	public int percent;
	public int num_found;
}
