/*
 * Adds a list of QueryActionLog entries to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

import java.util.List;

public class QueryAllActionLogsResp extends BaseResp {
    public List<QueryActionLog> results;
}
