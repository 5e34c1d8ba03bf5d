/*
 * Record of code, action, IP and timestamp strings, with no status field.
 */
package com.selletra.mcu.core.http.resp;

public class PdncConfigVerboseResult {
    public String code;
    public String action;
    public String ip;
    public String ts;
}
