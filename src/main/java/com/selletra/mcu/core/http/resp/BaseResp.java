package com.selletra.mcu.core.http.resp;

/**
 * <p>
 * A BaseResp object
 * </p>
 * 
 */
public class BaseResp {
    /**
     * Status string shared by every response type that extends this class.
     */
    public String status;
}
