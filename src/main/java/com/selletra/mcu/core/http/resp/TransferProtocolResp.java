/*
 * Extends BaseResp with one public String field, transferprotocol, unvalidated.
 */
package com.selletra.mcu.core.http.resp;

public class TransferProtocolResp extends BaseResp {
    public String transferprotocol;
}
