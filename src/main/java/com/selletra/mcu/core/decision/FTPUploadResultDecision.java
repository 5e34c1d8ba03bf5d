package com.selletra.mcu.core.decision;

/**
 * Outcome of one file upload: brief is true on success, code is the reasoning code.
 */
public class FTPUploadResultDecision {
    public boolean brief;
    public String code;
}
