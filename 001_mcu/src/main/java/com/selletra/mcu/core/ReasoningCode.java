package com.selletra.mcu.core;

import org.springframework.stereotype.Component;

/**
 * Codes are strings so leading zeros are kept. The first digit gives the category: 1 positive, 0
 * negative, 2 problem. The PDNC config failures take 011 to 021.
 */
@Component
public final class ReasoningCode {

	public ReasoningCode() {
		super();
	}
	/*** Positive ***/
	/** Basic **/
	final public static String Pos_Basic = "101";
	/** PDNC Code **/
	final public static String Pos_PDNC_Config_Normal = "102";
	/*** Negative ***/
	final public static String Neg_Basic = "001";
	final public static String Neg_ACCOUNT_PASSWORD_FAILED = "002";
	
	final public static String Neg_NETWORK_NOT_REACHABLE = "004";
	final public static String Neg_FTP_Connection_Corrupt = "005";

	final public static String Neg_FTP_Upload_Task_Thread_Interrupt = "007";
	
	final public static String Neg_FTP_Upload_Task_Thread_Execution_Exception = "008";
	final public static String Neg_FTP_File_Upload_Timeout = "009";
	final public static String Neg_FTP_Upload_Task_Canceled = "010";
	
	
	/** PDNC Code **/
	final public static String Neg_PDNC_Config_Setup_Failed = "011";
	final public static String Neg_PDNC_Config_MAC_ADD_NOT_MATCH = "012";
	final public static String Neg_PDNC_Config_Access_Denied = "013";
	final public static String Neg_PDNC_Config_Gateway_Address_Not_In_Subnet = "014";
	final public static String Neg_PDNC_Config_IP_Not_Allowed = "015";
	final public static String Neg_PDNC_Config_Netmask_Not_Allowed = "016";
	final public static String Neg_PDNC_Config_IP_Not_Match = "017";
	final public static String Neg_PDNC_Config_Command_Not_Support = "018";
	final public static String Neg_PDNC_Config_Protocol_Level_Not_Support = "019";
	final public static String Neg_PDNC_Config_Packet_Format_Invalid = "020";
	final public static String Neg_PDNC_Config_Out_of_Time = "021";

	/*** Problem ***/
	final public static String Pro_Basic = "201";
}
