package com.selletra.mcu.core.http.req;

import java.util.List;
import java.util.Map;

/** Request body of POST /api/v1/multiplendsearch: ranges of start and end. */
public class MultipleIPRange {
    public List<Map<String, String>> ranges;
    public String mode;
}
