/*
 * Task entry of timestamp, reasoning code, IP and action strings; no status field.
 */
package com.selletra.mcu.core.http.resp;

public class TaskBelongingToContract {
	public String ts;
	public String reasoningcode;
	public String ip;
	public String action;
}
