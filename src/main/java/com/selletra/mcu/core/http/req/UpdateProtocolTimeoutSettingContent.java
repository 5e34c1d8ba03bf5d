/*
 * Carries one nullable Integer, protocoltimeoutenum, with no validation or defaults.
 */
package com.selletra.mcu.core.http.req;

public class UpdateProtocolTimeoutSettingContent {
    public Integer protocoltimeoutenum;
}
