/*
 * Marks the result of a configure round, with all state inherited from SendPdncPacketResult.
 */
package com.selletra.mcu.core;

public class SendPdncConfigurePacketResult extends SendPdncPacketResult {
}
