/*
 * Groups a contract string with its list of QueryContractData entries; no status field.
 */
package com.selletra.mcu.core.http.resp;

import java.util.List;

public class QueryContract {
    public String contract;
    public List<QueryContractData> data;
}
