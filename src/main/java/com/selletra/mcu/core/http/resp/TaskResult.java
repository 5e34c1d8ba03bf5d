/*
 * Reasoning code, timestamp and action strings, held by DeviceLastestTaskResultResp.result.
 */
package com.selletra.mcu.core.http.resp;

public class TaskResult {
    public String reasoningcode;
    public String ts;
    public String action;
}
