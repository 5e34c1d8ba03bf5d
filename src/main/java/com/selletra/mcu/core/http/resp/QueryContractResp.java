/*
 * Adds a list of QueryContract groups to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

import java.util.List;

public class QueryContractResp extends BaseResp {
    public List<QueryContract> results;
}
