package com.selletra.mcu.core.except;

/**
 * The FTP server answered 530: the login was refused.
 */
public class RMCFTP530Exception extends Exception {
    public RMCFTP530Exception() {
        super();
    }
}
