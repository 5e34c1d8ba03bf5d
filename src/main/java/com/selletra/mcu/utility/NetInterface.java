/*
 * A plain mutable holder for one address record. Each setter overwrites a single field and each
 * getter returns it unchanged. Nothing here checks the format of the strings.
 */
package com.selletra.mcu.utility;

/**
 * One IPv4 address of a local network interface, as LocalNetworkInfo finds it.
 */
public class NetInterface {
    private String address;
    private boolean loopback;
    private String mac;
    private String broadcastAddress;
    private String netmask;
    private String gateway;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isLoopBack() {
        return loopback;
    }

    public void setLoopback(boolean loopback) {
        this.loopback = loopback;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getBroadcastAddress() {
        return broadcastAddress;
    }

    public void setBroadcastAddress(String broadcastAddress) {
        this.broadcastAddress = broadcastAddress;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and %b prints the loopback flag as true or false.
        // The gateway is not part of this text.
        return String.format("%s mac=%s broadcast=%s netmask=%s loopback=%b", address, mac, broadcastAddress, netmask, loopback);
    }
}
