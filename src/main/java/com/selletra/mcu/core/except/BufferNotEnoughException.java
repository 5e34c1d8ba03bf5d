package com.selletra.mcu.core.except;

/**
 * Thrown when a received packet is shorter than the field being extracted from it.
 */
public class BufferNotEnoughException extends Exception {
    public BufferNotEnoughException() {
        super("buffer not enough");
    }
}
