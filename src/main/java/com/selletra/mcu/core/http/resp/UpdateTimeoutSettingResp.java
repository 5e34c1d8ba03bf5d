/*
 * Adds no fields and carries only the status inherited from BaseResp.
 */
package com.selletra.mcu.core.http.resp;

public class UpdateTimeoutSettingResp extends BaseResp {

}
