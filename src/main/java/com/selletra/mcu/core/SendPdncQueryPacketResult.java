/*
 * Marks the result of a query round, with all state inherited from SendPdncPacketResult.
 */
package com.selletra.mcu.core;

public class SendPdncQueryPacketResult extends SendPdncPacketResult {
}
