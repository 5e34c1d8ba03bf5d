/*
 * Extends BaseResp with one nullable Integer field, protocoltimeoutval.
 */
package com.selletra.mcu.core.http.resp;

public class ProtocolTimeoutResp extends BaseResp {
    public Integer protocoltimeoutval;
}
