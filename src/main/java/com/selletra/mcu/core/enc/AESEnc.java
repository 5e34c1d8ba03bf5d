/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding under one fixed key. The
 * caller gets a random IV from genNewIV, passes it to enc, and must keep it to give the same IV to
 * dec. Each call builds a fresh Cipher, so calls share no cipher state.
 */
package com.selletra.mcu.core.enc;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/**
 * AES/CBC/PKCS5Padding with one fixed key, so stored ciphertexts decrypt after a restart. The IV
 * is kept beside each ciphertext.
 */
@Component
public class AESEnc {

    private static final byte[] KEY = "mcu-credentials!".getBytes();

    private static final SecureRandom random = new SecureRandom();

    public byte[] genNewIV() {
        byte[] iv = new byte[16];
        // 16 bytes is the AES block size, which the CBC IV must match.
        random.nextBytes(iv);
        return iv;
    }

    public byte[] enc(byte[] iv, String plain) throws InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        // The text is encoded as UTF-8, so the bytes from dec need UTF-8 decoding to give the same
        // string back.
        return cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes("UTF-8"));
    }

    public byte[] dec(byte[] iv, byte[] cipher_text) throws InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        // A wrong IV garbles only the first block, while a wrong key or damaged ciphertext usually
        // fails the padding check with BadPaddingException.
        return cipher(Cipher.DECRYPT_MODE, iv).doFinal(cipher_text);
    }

    private Cipher cipher(int mode, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
