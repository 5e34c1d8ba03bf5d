/*
 * Entry of ind and msg strings plus nullable Boolean done and canceled flags.
 */
package com.selletra.mcu.core.http.resp;

public class QueryContractData {
    public String ind;
    public String msg;
    public Boolean done;
    public Boolean iscanceled;
}
