/*
 * Processing, success and failed counts plus modified time, the same shape as
 * PdncConfigLeanResult.
 */
package com.selletra.mcu.core.http.resp;

public class UpdateLeanResult {
    public int processing;
    public int success;
    public int failed;
    public String modifiedtime;
}
