/*
 * Adds a list of TaskBelongingToContract entries to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

import java.util.List;

public class QueryContractDetailResp extends BaseResp {
    public List<TaskBelongingToContract> results;
}
