package com.selletra.mcu.core.http.req;

/** Request body of PUT /api/v1/settings/timeout. */
public class UpdateTimeoutSettingContent {
    public Integer timeoutenum;
}
