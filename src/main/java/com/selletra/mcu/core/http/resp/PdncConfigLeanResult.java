/*
 * Processing, success and failed counts as ints, plus a modified-time string.
 */
package com.selletra.mcu.core.http.resp;

public class PdncConfigLeanResult {
    public int processing;
    public int success;
    public int failed;
    public String modifiedtime;
}
