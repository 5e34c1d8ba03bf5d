/*
 * Adds a list of PdncConfigLeanResult count summaries to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

import java.util.List;

public class PdncConfigLeanResp extends BaseResp {
    public List<PdncConfigLeanResult> results;
}
