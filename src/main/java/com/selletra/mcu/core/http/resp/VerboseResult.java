/*
 * Record of IP, MAC, action, timestamp and code strings.
 */
package com.selletra.mcu.core.http.resp;

public class VerboseResult {
    public String ip;
    public String mac;
    public String action;
    public String ts;
    public String code;
}
