package com.selletra.mcu.core.http.req;

/** One device of a group query. */
public class QueryTarget {
    public String ip;
    public String mac;
}
