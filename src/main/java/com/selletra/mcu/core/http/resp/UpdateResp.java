package com.selletra.mcu.core.http.resp;

/**
 * <p>
 * A UpdateResp object
 * </p>
 * 
 */
public class UpdateResp extends BaseResp {
    /**
     * Subclasses such as ManagementResp inherit tracecode and createtime from here.
     */
    public String tracecode;
    public String createtime;
}
