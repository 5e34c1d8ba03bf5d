/*
 * Decodes the fields of a device reply into text, one field per call. Every extractor uses the
 * same cursor rule. Index points at the byte just before the field, so the field starts at
 * index+1. The text is appended to to_buffer, and the returned index is the last byte consumed, so
 * calls chain by feeding each result into the next. Fixed fields are 4-byte dotted quads, a 6-byte
 * MAC and a 4-byte uptime. Name and location carry a one-byte length prefix.
 */
package com.selletra.mcu.core.protocol;

import com.selletra.mcu.core.except.BufferNotEnoughException;
import com.selletra.mcu.utility.Network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdncProtocolV1 implements PdncProtocol {
    private final Logger logger = LoggerFactory.getLogger(PdncProtocolV1.class);
    @Override
    public int extractDhcp(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// Consumes nothing in this version: the index comes back unchanged and nothing is appended.
	return index;
    }

    @Override
    public int extractFirmware(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 4
	if(buffer.length <= index+4) {
	    throw new BufferNotEnoughException();
	}
	byte []buffer_firmware = new byte[4];
	for(int i = 0 ; i < buffer_firmware.length ; i++) {
	    buffer_firmware[i] = buffer[i+index+1];
	    // &0xff turns a signed byte such as -1 into 255.
	    to_buffer.append(buffer_firmware[i]&0xff);
	    if(i < buffer_firmware.length-1) {
		to_buffer.append(".");
	    }
	}
	index += 4;
	return index;
    }

    /**
     * Same 4-byte dotted decoding as extractFirmware.
     */
    @Override
    public int extractGateway(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 4
	if(buffer.length <= index+4) {
	    throw new BufferNotEnoughException();
	}
	byte []buffer_gateway = new byte[4];
	for(int i = 0 ; i < buffer_gateway.length ; i++) {
	    buffer_gateway[i] = buffer[i+index+1];
	    to_buffer.append(buffer_gateway[i]&0xff);
	    if(i < buffer_gateway.length-1) {
		to_buffer.append(".");
	    }
	}
	index += 4;
	return index;
    }

    /**
     * Same 4-byte dotted decoding as extractFirmware.
     */
    @Override
    public int extractIp(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 4
	if(buffer.length <= index+4) {
	    throw new BufferNotEnoughException();
	}
	byte []buffer_ip = new byte[4];
	for(int i = 0 ; i < buffer_ip.length ; i++) {
	    buffer_ip[i] = buffer[i+index+1];
	    to_buffer.append(buffer_ip[i]&0xff);
	    if(i < buffer_ip.length-1) {
		to_buffer.append(".");
	    }
	}
	index += 4;
	return index;
    }

    /**
     * Reads an unsigned length at index+1, then that many bytes as a string in the platform
     * default charset. For example, index 5 with length byte 3 reads bytes 7..9 and returns 9. A
     * zero length appends nothing and returns the position of the length byte.
     */
    @Override
    public int extractLocation(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 1
	index += 1;
	if(buffer.length <= index) {
	    throw new BufferNotEnoughException();
	}
	int location_length = buffer[index]&0xff;
	// need location_length
	if(buffer.length <= index+location_length) {
	    throw new BufferNotEnoughException();
	}
	byte[] buffer_location = new byte[location_length];
	for(int i = 0 ; i < buffer_location.length ; i++) {
	    buffer_location[i] = buffer[i+index+1];
	}
	String location = new String(buffer_location);
	to_buffer.append(location);
	index += location_length;
	return index;
    }

    /**
     * Appends bytes index+1..index+6, each through Network.toHex and joined by colons, and returns
     * index+6.
     */
    @Override
    public int extractMac(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 6
	if(buffer.length <= index+6) {
	    throw new BufferNotEnoughException();
	}
	byte[] buffer_mac = new byte[6];
	// get mac
	for(int i = 0 ; i < buffer_mac.length ; i++) {
	    buffer_mac[i] = buffer[i+index+1];
	    to_buffer.append(Network.toHex(buffer_mac[i]));
	    if(i < buffer_mac.length-1) {
		to_buffer.append(":");
	    }
	}
	index += 6;
	return index;
    }

    /**
     * Same length-prefixed layout and return rule as extractLocation.
     */
    @Override
    public int extractName(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 1
	index += 1;
	if(buffer.length <= index) {
	    throw new BufferNotEnoughException();
	}
	int name_length = buffer[index]&0xff;
	// need name_length
	if(buffer.length <= index+name_length) {
	    throw new BufferNotEnoughException();
	} else {
	    byte[] buffer_name = new byte[name_length];
	    for(int i = 0 ; i < buffer_name.length ; i++) {
		buffer_name[i] = buffer[i+index+1];
	    }
	    String name = new String(buffer_name);
	    to_buffer.append(name);
	    index += name_length;
	}
	return index;
    }

    /**
     * Same 4-byte dotted decoding as extractFirmware.
     */
    @Override
    public int extractSubnetMask(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 4
	if(buffer.length <= index+4) {
	    throw new BufferNotEnoughException();
	}
	byte []buffer_subnet_mask = new byte[4];
	for(int i = 0 ; i < buffer_subnet_mask.length ; i++) {
	    buffer_subnet_mask[i] = buffer[i+index+1];
	    to_buffer.append(buffer_subnet_mask[i]&0xff);
	    if(i < buffer_subnet_mask.length-1) {
		to_buffer.append(".");
	    }
	}
	index += 4;
	return index;
    }

    @Override
    public int extractUptime(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	// need 4
	if(buffer.length <= index+4) {
	    throw new BufferNotEnoughException();
	}
	byte []buffer_uptime = new byte[4];
	for(int i = 0 ; i < buffer_uptime.length ; i++) {
	    buffer_uptime[i] = buffer[i + index + 1];
	}
	// Unlike the dotted fields, the four bytes go to Network.ntohl as a group and its result is
	// appended as one value.
	to_buffer.append(Network.ntohl(buffer_uptime));
	index +=4;
	return index;
    }

    /**
     * Like extractDhcp, this method and the two below consume nothing in this version.
     */
    @Override
    public int extractClass(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	return index;
    }

    @Override
    public int extractContact(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	return index;
    }

    @Override
    public int extractTimestamp(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	return index;
    }

    /**
     * Reads the buffer's last byte as a signed value, whatever the index is. It replaces all of
     * to_buffer's contents rather than appending, and returns index+1. For example, a last byte of
     * 0x0C gives "12". An empty buffer raises ArrayIndexOutOfBoundsException, not
     * BufferNotEnoughException.
     */
    @Override
    public int extractCode(byte[] buffer, int index, StringBuffer to_buffer) throws BufferNotEnoughException {
	index += 1;
	int c = buffer[buffer.length-1];
	String tmp = "";
	if(c>9) {
	    tmp = String.format("%2d", c);
	} else {
	    tmp = String.format("%d", c);
	}
	to_buffer.setLength(0);
	to_buffer.append(tmp);
	return index;
    }

}
