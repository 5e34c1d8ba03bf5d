package com.selletra.mcu.core.http.req;

/** Request body of PUT /api/v1/devices: the command and the device it runs on. */
public class DeviceTestConnectionContent {
    public String cmd;
    public String ip;
    public String mac;
    public String acc;
    public String passwd;
    public Boolean connectionstatus;
}
