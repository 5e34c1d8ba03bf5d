package com.selletra.mcu.core;

import java.util.HashMap;
import java.util.Map;

/**
 * What one round of PDNC packets gave: the devices that answered, whether it succeeded, and how
 * many devices it went to.
 */
public class SendPdncPacketResult {
    private Map<String, NetworkDevice> foundDevices = new HashMap<String, NetworkDevice>();
    private boolean successOrNot = false;
    private int total;

    public Map<String, NetworkDevice> getFoundDevices() {
        return foundDevices;
    }

    public void setFoundDevices(Map<String, NetworkDevice> foundDevices) {
        this.foundDevices = foundDevices;
    }

    public boolean getSuccessOrNot() {
        return successOrNot;
    }

    public void setSuccessOrNot(boolean successOrNot) {
        this.successOrNot = successOrNot;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return successOrNot ? 0 : total;
    }
}
