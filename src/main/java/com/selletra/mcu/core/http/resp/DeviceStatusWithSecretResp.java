/*
 * Adds a list of PdncQueryResult device records to the inherited status.
 */
package com.selletra.mcu.core.http.resp;

import java.util.List;

public class DeviceStatusWithSecretResp extends BaseResp {

    public List<PdncQueryResult> results;
}
