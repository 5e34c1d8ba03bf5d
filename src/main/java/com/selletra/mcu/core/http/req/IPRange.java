package com.selletra.mcu.core.http.req;

/** Request body of POST /api/v1/ndsearch. */
public class IPRange {
    public String start;
    public String end;
    public String mode;
}
