package com.selletra.mcu.core.except;

/**
 * An FTP transfer failed on the server side.
 */
public class RMCFTPIOException extends Exception {
    public RMCFTPIOException() {
        super();
    }
}
