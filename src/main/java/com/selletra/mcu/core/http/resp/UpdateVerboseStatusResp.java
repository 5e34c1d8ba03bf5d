/*
 * Adds a list of VerboseResult records to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

import java.util.List;

public class UpdateVerboseStatusResp extends BaseResp {
    public List<VerboseResult> results;
}
