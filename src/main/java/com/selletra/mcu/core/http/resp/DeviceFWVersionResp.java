/*
 * Adds firmware version and uptime strings to the inherited status field.
 */
package com.selletra.mcu.core.http.resp;

public class DeviceFWVersionResp extends BaseResp {
    public String fwversion;
    public String uptime;
}
