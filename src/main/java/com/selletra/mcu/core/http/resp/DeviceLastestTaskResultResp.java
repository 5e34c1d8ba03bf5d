/*
 * Pairs the inherited status with one TaskResult of reasoning code, timestamp and action.
 */
package com.selletra.mcu.core.http.resp;

public class DeviceLastestTaskResultResp extends BaseResp {
    public TaskResult result;
}
