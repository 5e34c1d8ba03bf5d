package com.selletra.mcu.core.http.req;

import java.util.List;
import java.util.Map;

/** Request body of PUT /api/v1/settings/multipleranges: ranges of start and end. */
public class UpdateMultiRangeSettingContent {
    public List<Map<String, String>> ranges;
}
