/*
 * Declares one decoder per field of a device reply, so several protocol versions can share one
 * call sequence. Each method takes the raw bytes and a cursor, appends the field as text to
 * to_buffer, and returns the moved cursor, which the caller passes to the next call. It throws
 * BufferNotEnoughException when the bytes run out.
 */
package com.selletra.mcu.core.protocol;

import com.selletra.mcu.core.except.BufferNotEnoughException;

public interface PdncProtocol {
    /**
     * An implementation may read outside the cursor: V1's extractCode reads the buffer's last byte
     * whatever the index.
     */
    int extractCode(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractMac(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractDhcp(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractIp(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractSubnetMask(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractGateway(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractFirmware(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractUptime(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractName(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractLocation(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractContact(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractClass(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
    int extractTimestamp(byte []buffer,int index,StringBuffer to_buffer)throws BufferNotEnoughException;
}
