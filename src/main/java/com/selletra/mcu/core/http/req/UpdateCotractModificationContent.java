package com.selletra.mcu.core.http.req;

/** Request body of PUT on an upload contract: its uid and the action ("stop"). */
public class UpdateCotractModificationContent {
    public String uid;
    public String action;
}
