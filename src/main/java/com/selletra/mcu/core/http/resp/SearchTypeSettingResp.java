/*
 * Adds one searchtype string to the status inherited from BaseResp.
 */
package com.selletra.mcu.core.http.resp;

public class SearchTypeSettingResp extends BaseResp {

    public String searchtype;

}
