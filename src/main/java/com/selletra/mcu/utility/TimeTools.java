/*
 * Gives the current Unix time as a decimal string of whole seconds, dropping the milliseconds by
 * integer division.
 */
package com.selletra.mcu.utility;

import java.sql.Timestamp;

public class TimeTools {
	public static final	long	SECOND	=	1000L;
	public static final long	MINUTE	= 	60000L;
	
	public static String get_time_now_str_in_sec(){
		long now = new Timestamp( System.currentTimeMillis() ).getTime();
		String timestamp = Long.toString( now / SECOND );
		return timestamp;
	}
}
