package com.selletra.mcu.core.decision;

/**
 * Outcome of a reachability test: brief is true when the device can be logged into, code is the
 * reasoning code.
 */
public class DeviceReachableDecision {
    public boolean brief;
    public String code;
}
