/*
 * Adds a nullable Integer named searchtimeoutenmval to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

public class TimeoutSettingResp extends BaseResp {
    public Integer searchtimeoutenmval;
}
