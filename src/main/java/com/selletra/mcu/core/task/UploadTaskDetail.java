/*
 * Holds one upload task's data in public fields with no logic, so callers set and read the fields
 * directly.
 */
package com.selletra.mcu.core.task;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean request a new instance, so separate tasks don't share field
 * values.
 */
@Component
@Scope("prototype")
public class UploadTaskDetail {
    
    public String ucid;
    public String utid;
    public String account;
    public String password;
    public String ip;
    public String mac;
    public String action;
    /**
     * Starts null until a caller assigns a list.
     */
    public List<String> files; 
    public String transferprotocol;
    public String fwversion;
    public String fwfileversion;
    
}
