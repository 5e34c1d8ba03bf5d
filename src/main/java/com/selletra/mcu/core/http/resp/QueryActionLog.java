/*
 * One log entry of reasoning code, timestamp, action, IP, MAC and name strings.
 */
package com.selletra.mcu.core.http.resp;

public class QueryActionLog {
    public String reasoningcode;
    public String ts;
    public String action;
    public String ip;
    public String mac;
    public String name;
}
