package com.selletra.mcu.core.http.req;

/** Request body of the v1 upload contracts: files by URL and the devices they go to. */
public class UpdateReqContent {
    public String action;
    public String account;
    public String password;
    public String[] fileurls;
    public UpdateRequestTask[] tasks;
}
