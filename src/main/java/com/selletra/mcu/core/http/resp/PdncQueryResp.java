/*
 * Wraps a single PdncQueryResult rather than a list, alongside the inherited status.
 */
package com.selletra.mcu.core.http.resp;

public class PdncQueryResp extends BaseResp {
    public PdncQueryResult result;
}
