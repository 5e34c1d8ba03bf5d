/*
 * Adds trace code, creation time and detail strings to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

public class SubmitQueryResp extends BaseResp {
    public String tracecode;
    public String createtime;
    public String detail;
}
