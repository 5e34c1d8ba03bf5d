/*
 * Groups six public String fields, including account, password and iv.
 */
package com.selletra.mcu.core.http.req;

public class UpdateRequestTask {
    public String ip;
    public String mac;
    public String iv;
    public String account;
    public String password;
    public String fwversion;

}
