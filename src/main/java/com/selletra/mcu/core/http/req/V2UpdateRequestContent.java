package com.selletra.mcu.core.http.req;

/** The JSON part of the v2 upload contracts, whose files come in the same request. */
public class V2UpdateRequestContent {
    public String action;
    public UpdateRequestTask[] tasks;
}
