/*
 * Adds one searchtype string to the inherited status, matching SearchTypeSettingResp.
 */
package com.selletra.mcu.core.http.resp;

public class UpdateSearchTypeSettingRasp extends BaseResp {

	public String searchtype;

}
