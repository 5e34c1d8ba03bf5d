/*
 * Holds string reason codes that report outcomes: codes starting with 1 are positive, codes
 * starting with 0 are negative, and 201 is the only code starting with 2. The codes cover basic
 * results, PDNC config results, and FTP, SCP and combined SCP-FTP uploads. All members are static
 * constants, so callers use them without needing the Spring component instance.
 */
package com.selletra.mcu.core;

import org.springframework.stereotype.Component;

// Reasoning code definitions
@Component
public final class ReasoningCode {

    /**
     * Positive codes run 101 to 105, one per success path: basic, normal PDNC config, FTP, SCP and
     * SCP with FTP.
     */
    public static final String Pos_Basic = "101";
    public static final String Pos_PDNC_Config_Normal = "102";

    // FTP
    public static final String Pos_Basic_FTP = "103";

    // SCP
    public static final String Pos_Basic_SCP = "104";

    // SCP_FTP
    public static final String Pos_Basic_SCP_FTP = "105";



    /**
     * Negative codes keep their leading zeros, so compare them as strings; "001" parsed as an
     * integer becomes 1, and 003 and 006 are not defined here.
     */
    public static final String Neg_Basic = "001";
    public static final String Neg_ACCOUNT_PASSWORD_FAILED = "002";
    public static final String Neg_FTP_NETWORK_NOT_REACHABLE = "004";
    public static final String Neg_FTP_Connection_Corrupt = "005";

    // FTP upload task
    public static final String Neg_FTP_Upload_Task_Thread_Interrupt = "007";
    public static final String Neg_FTP_Upload_Task_Thread_Execution_Exception = "008";
    public static final String Neg_FTP_File_Upload_Timeout = "009";
    public static final String Neg_FTP_Upload_Task_Canceled = "010";


    /**
     * Codes 011 to 021 are PDNC config failures, each naming the check that rejected the request.
     */
    public static final String Neg_PDNC_Config_Setup_Failed = "011";
    public static final String Neg_PDNC_Config_MAC_ADD_NOT_MATCH = "012";
    public static final String Neg_PDNC_Config_Access_Denied = "013";
    public static final String Neg_PDNC_Config_Gateway_Address_Not_In_Subnet = "014";
    public static final String Neg_PDNC_Config_IP_Not_Allowed = "015";
    public static final String Neg_PDNC_Config_Netmask_Not_Allowed = "016";
    public static final String Neg_PDNC_Config_IP_Not_Match = "017";
    public static final String Neg_PDNC_Config_Command_Not_Support = "018";
    public static final String Neg_PDNC_Config_Protocol_Level_Not_Support = "019";
    public static final String Neg_PDNC_Config_Packet_Format_Invalid = "020";
    public static final String Neg_PDNC_Config_Out_of_Time = "021";

    // SCP
    public static final String Neg_SCP_Connection_Corrupt = "022";

    /**
     * The firmware version check failure sits between the SCP codes at 023.
     */
    public static final String Neg_FW_VERSION_CHECK_FAILED = "023";

    public static final String Neg_SCP_ACCOUNT_PASSWORD_FAILED = "024";
    public static final String Neg_SCP_NETWORK_NOT_REACHABLE = "025";
    public static final String Neg_SCP_Upload_Task_Thread_Interrupt = "026";
    public static final String Neg_SCP_Upload_Task_Thread_Execution_Exception = "027";
    public static final String Neg_SCP_File_Upload_Timeout = "028";
    public static final String Neg_SCP_Upload_Task_Canceled = "029";

    /**
     * The combined SCP-FTP upload failures run 030 to 032, with no cancel code of their own.
     */
    public static final String Neg_SCP_FTP_Upload_Task_Thread_Interrupt = "030";
    public static final String Neg_SCP_FTP_Upload_Task_Thread_Execution_Exception = "031";
    public static final String Neg_SCP_FTP_File_Upload_Timeout = "032";

    /**
     * The only code with a leading 2, so it belongs to neither the positive nor the negative
     * range.
     */
    public static final String Pro_Basic    = "201";

}
