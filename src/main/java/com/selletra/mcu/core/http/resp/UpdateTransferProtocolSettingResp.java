/*
 * Adds no fields to BaseResp; it only gives this response its own type.
 */
package com.selletra.mcu.core.http.resp;

public class UpdateTransferProtocolSettingResp extends BaseResp {
}
