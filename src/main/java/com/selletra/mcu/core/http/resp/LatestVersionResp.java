/*
 * Adds one version string to the status inherited from BaseResp.
 */
package com.selletra.mcu.core.http.resp;

public class LatestVersionResp extends BaseResp {
    public String version;
}
