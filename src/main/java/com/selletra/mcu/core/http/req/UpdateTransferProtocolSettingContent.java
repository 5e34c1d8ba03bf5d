/*
 * Carries a single public String, transferprotocol, with no validation or defaults.
 */
package com.selletra.mcu.core.http.req;

public class UpdateTransferProtocolSettingContent {
    public String transferprotocol;
}
