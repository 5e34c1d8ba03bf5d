package com.selletra.mcu.core.http.req;

/** Request body of POST /api/v1/devices. */
public class AddDeviceContent {
    public String ip;
    public String mac;
    public String account;
    public String password;
    public Boolean canconn;
}
