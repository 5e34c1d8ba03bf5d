/*
 * Reuses UpdateResp unchanged, so it holds status, trace code and creation time.
 */
package com.selletra.mcu.core.http.resp;

public class ManagementResp extends UpdateResp {
}
