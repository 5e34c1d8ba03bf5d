/*
 * Turns response bytes, a key and a source label into a PdncParsedResult.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.except.BufferNotEnoughException;

public interface PdncRespParser {
		PdncParsedResult parse(byte[] data, byte[] key_from_digit_sign, String source) throws BufferNotEnoughException, NumberFormatException; 
}
