/*
 * Packet-parsing helpers: each reader gets the index of the byte before a field, reads from the
 * next byte, appends the value to the caller's StringBuffer and returns the index of the field's
 * last byte, so calls chain in field order.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.except.BufferNotEnoughException;
import com.selletra.mcu.utility.EncryptHMAC;
import com.selletra.mcu.utility.Network;

public abstract class PdncAbstractParser {
	/**
	 * Works in place on indices greater than start only, and returns the same array.
	 */
	protected byte[] xor_data_with_key(int start, byte[] b, byte key) {
		for (int i = 0; i < b.length; i++) {
			if (i > start)
				b[i] = (byte) ((b[i] ^ key) & 0xff);
		}
		return b;
	}

	protected int extractV3Boots(byte[] data, int pos, StringBuffer buffer) throws BufferNotEnoughException {
		// Index pos+4 must exist; e.g. pos 3 reads bytes 4 to 7 through Network.ntohl and returns
		// 7.
		if (data.length <= pos + 4) {
			throw new BufferNotEnoughException();
		}
		byte[] uptime = new byte[4];
		for (int i = 0; i < uptime.length; i++) {
			uptime[i] = data[i + pos + 1];
		}
		buffer.append(Network.ntohl(uptime));
		pos += 4;
		return pos;
	}

	protected int extractV3Uptime(byte[] data, int pos, StringBuffer buffer) throws BufferNotEnoughException {
		return extractV3Boots(data, pos, buffer);
	}

	protected String encryptPacket(byte[] data, byte[] key_from_digit_sign, int posBeforeAuthCode, int authCodeLength) {
		// Drops authCodeLength bytes from posBeforeAuthCode, e.g. length 10, position 4, code
		// length 3 keeps bytes 0 to 3 and 7 to 9, before the HMAC.
		byte[] pureData = new byte[data.length - authCodeLength];
		for (int i = 0, j = 0; i < pureData.length; i++, j++) {
			if (j >= posBeforeAuthCode)
				pureData[i] = data[j + authCodeLength];
			else
				pureData[i] = data[j];
		}
		return EncryptHMAC.getInstance().encode(key_from_digit_sign, pureData);
	}

	protected int parseAuthCode(byte[] data, int pos, int authCodeLength, StringBuffer authCode)
			throws BufferNotEnoughException {
		if (data.length <= pos + authCodeLength) {
			throw new BufferNotEnoughException();
		}
		byte[] auth = new byte[authCodeLength];
		for (int i = 0; i < auth.length; i++) {
			auth[i] = data[i + pos + 1];
		}
		// Decodes with the platform default charset.
		authCode.append(new String(auth));
		pos += authCodeLength;
		return pos;
	}
}
