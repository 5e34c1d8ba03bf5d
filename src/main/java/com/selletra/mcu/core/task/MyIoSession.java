/*
 * Mutable per-device state for one request: session, key, timing text, response flags and received
 * bytes.
 */
package com.selletra.mcu.core.task;

import org.apache.mina.core.session.IoSession;

public class MyIoSession {
    public IoSession session;
    public String key;
    public String uptime;
    public String boottime;
    public Boolean has_resp;
    public Boolean has_pushed;
    public byte[] rec_data;
}
