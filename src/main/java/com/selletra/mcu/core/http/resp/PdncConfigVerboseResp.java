/*
 * Adds a list of PdncConfigVerboseResult records to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

import java.util.List;

public class PdncConfigVerboseResp extends BaseResp {
    public List<PdncConfigVerboseResult> results;
}
