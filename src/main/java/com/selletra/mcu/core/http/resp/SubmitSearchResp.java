/*
 * Same shape as SubmitQueryResp: trace code, creation time, detail and inherited status.
 */
package com.selletra.mcu.core.http.resp;

public class SubmitSearchResp extends BaseResp {
    public String tracecode;
    public String createtime;
    public String detail;
}
