package com.selletra.mcu.core.http.req;

/** One device to configure and its new network settings; empty values are sent as 0.0.0.0. */
public class Config {
    public String ip;
    public String mac;
    public boolean usedhcp;
    public String newip;
    public String gateway;
    public String netmask;
}
