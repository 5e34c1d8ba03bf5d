/*
 * Adds an integer percentage to the status inherited from BaseResp.
 */
package com.selletra.mcu.core.http.resp;

public class PdncSearchLeanResp extends BaseResp {
    public int percentage;
}
