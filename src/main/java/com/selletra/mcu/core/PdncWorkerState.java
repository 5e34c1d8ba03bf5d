/*
 * Worker states, declared in the order NONE, PROCESS, FINISH.
 */
package com.selletra.mcu.core;

public enum PdncWorkerState {
	NONE,
	PROCESS,
	FINISH
}
