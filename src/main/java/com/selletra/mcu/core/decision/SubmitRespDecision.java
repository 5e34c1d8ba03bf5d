package com.selletra.mcu.core.decision;

/**
 * Answer to a submitted contract: its trace code, creation time and status.
 */
public class SubmitRespDecision {
    public String tracecode;
    public String createtime;
    public String status;
}
