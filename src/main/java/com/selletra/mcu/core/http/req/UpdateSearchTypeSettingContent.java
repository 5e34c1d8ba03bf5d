package com.selletra.mcu.core.http.req;

/** Request body of PUT /api/v1/settings/searchtype: local, range or hybrid. */
public class UpdateSearchTypeSettingContent {
    public String type;
}
