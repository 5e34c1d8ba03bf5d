/*
 * Plain holder pairing a task uuid with a device's IP and MAC.
 */
package com.selletra.mcu.core.persist;

public class PdncTask {
    public String taskuuid;

    public String ip;
    public String mac;
}
