package com.selletra.mcu.core.http.resp;

/**
 * usedhcp and canconn are Boolean objects and can be null, unlike ndtype, an int that defaults to
 * 0.
 */
public class PdncQueryResult {
    public String ip;
    public String mac;
    public String fwversion;
    public String netmask;
    public String gateway;
    public Boolean usedhcp;
    public String location;
    public String name;
    public String uptime;
    public String code;
    public String contact;

    // Last modified time of this device
    public String modifiedtime;

    // Account/password in encrypted format
    public String account;
    public String passwd;
    public String iv;

    public Boolean canconn;

    // Action that performed on device
    public String action;

    public int ndtype;
}
