/*
 * Wraps one UpdateLeanResult of counts alongside the inherited status.
 */
package com.selletra.mcu.core.http.resp;

public class UpdateLeanStatusResp extends BaseResp {
    public UpdateLeanResult result;
}
