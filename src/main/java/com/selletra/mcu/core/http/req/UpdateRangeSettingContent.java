package com.selletra.mcu.core.http.req;

/** Request body of PUT /api/v1/settings/range. */
public class UpdateRangeSettingContent {
    public String start;
    public String end;
}
