/*
 * Adds ranges, a list of string-to-string maps, to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

import java.util.List;
import java.util.Map;

public class RangeSettingResp extends BaseResp {

    public List<Map<String,String>> ranges;
}
