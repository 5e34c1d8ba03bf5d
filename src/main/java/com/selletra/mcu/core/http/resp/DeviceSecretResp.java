/*
 * Adds a string-to-string map named secretpair to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

import java.util.Map;

public class DeviceSecretResp extends BaseResp {
    public Map<String,String> secretpair;
}
