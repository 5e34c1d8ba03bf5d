/*
 * Despite its plural name, results holds one PdncQueryResult, not a list.
 */
package com.selletra.mcu.core.http.resp;

public class PdncSearchPartialResp extends BaseResp {
    public PdncQueryResult results;
}
