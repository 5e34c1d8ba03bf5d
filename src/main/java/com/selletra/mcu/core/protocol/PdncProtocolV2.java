/*
 * Adds one-byte DHCP decoding and keeps every other field as V1 reads it.
 */
package com.selletra.mcu.core.protocol;

import com.selletra.mcu.core.except.BufferNotEnoughException;

public class PdncProtocolV2 extends PdncProtocolV1{
    @Override
    public int extractDhcp(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 1
	index += 1;
	if(buffer.length <= index) {
	    throw new BufferNotEnoughException();
	}
	// The byte is appended as a signed decimal, so 0xFF gives "-1".
	to_buffer.append(buffer[index]);
	return index;
    }
}
