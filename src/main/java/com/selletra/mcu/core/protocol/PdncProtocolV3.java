/*
 * Extends V2 with length-prefixed contact and one-byte class fields. Uptime now consumes nothing,
 * so a caller's cursor skips no bytes for it. The timestamp is read in V1's 4-byte uptime form.
 */
package com.selletra.mcu.core.protocol;

import com.selletra.mcu.core.except.BufferNotEnoughException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdncProtocolV3 extends PdncProtocolV2{
    private final Logger logger = LoggerFactory.getLogger(PdncProtocolV3.class);

    @Override
    public int extractUptime(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	return index;
    }

    @Override
    public int extractContact(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 1
	index += 1;
	if(buffer.length <= index) {
	    throw new BufferNotEnoughException();
	}
	// Same layout as V1's name and location: the length sits at index+1 and the return is the last
	// text byte.
	int contact_length = buffer[index]&0xff;
	// need contact_length
	if(buffer.length <= index+contact_length) {
	    throw new BufferNotEnoughException();
	}
	byte[] buffer_contact = new byte[contact_length];
	for(int i = 0 ; i < buffer_contact.length ; i++) {
	    buffer_contact[i] = buffer[i+index+1];
	}
	String contact = new String(buffer_contact);
	to_buffer.append(contact);
	index += contact_length;
	return index;
    }

    @Override
    public int extractClass(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 1
	index += 1;
	if(buffer.length <= index) {
	    throw new BufferNotEnoughException();
	}
	// Signed decimal; the returned index is the position of the class byte.
	to_buffer.append(buffer[index]); 
	return index;
    }
    @Override
    public int extractTimestamp(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// super reaches V1's 4-byte decoder, bypassing this class's extractUptime, which consumes
	// nothing.
	return super.extractUptime(buffer, index, to_buffer);
    }

}
