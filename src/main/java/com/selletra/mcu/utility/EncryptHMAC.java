/*
 * Computes an HMAC-MD5 of a byte array under a caller-supplied key and hex-encodes it with
 * StringUtils.byte2hex, through one shared instance.
 */
package com.selletra.mcu.utility;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keyed digest of PDNC packets: HmacMD5, written as 32 lowercase hex characters.
 */
public class EncryptHMAC {

    private static final EncryptHMAC instance = new EncryptHMAC();

    public static EncryptHMAC getInstance() {
        return instance;
    }

    /**
     * Builds a new Mac on each call, so the shared instance holds no per-call state; a bad key
     * surfaces as IllegalStateException, not a checked exception.
     */
    public String encode(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return StringUtils.byte2hex(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
