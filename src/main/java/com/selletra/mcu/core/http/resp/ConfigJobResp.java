/*
 * Plain holder for trace code, status and creation time; does not extend BaseResp.
 */
package com.selletra.mcu.core.http.resp;

public class ConfigJobResp {
    public String tracecode;
    public String status;
    public String createtime;
}
