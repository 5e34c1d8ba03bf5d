/*
 * Carries an array of query targets plus the isTryToDeleteOfflineDevice flag.
 */
package com.selletra.mcu.core.http.req;

public class GroupQueryContent {
    public QueryTarget[] targets;
    public boolean isTryToDeleteOfflineDevice;
}
