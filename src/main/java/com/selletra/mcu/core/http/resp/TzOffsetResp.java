/*
 * Adds a tzoffset string to the status inherited from BaseResp.
 */
package com.selletra.mcu.core.http.resp;

public class TzOffsetResp extends BaseResp {

    public String tzoffset;

}
