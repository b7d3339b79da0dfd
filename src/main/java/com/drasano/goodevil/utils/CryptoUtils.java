package com.drasano.goodevil.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a 256-bit key from the SHA-256 of the key string. The text is Base64 of a random
 * 12-byte IV followed by the ciphertext and its 128-bit tag.
 */
public class CryptoUtils
{
    private static final int IV_SIZE = 12;

    public String encrypt(String text, String key) throws Exception
    {
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));

        byte[] message = Arrays.copyOf(iv, IV_SIZE + sealed.length);
        System.arraycopy(sealed, 0, message, IV_SIZE, sealed.length);
        return Base64.encodeToString(message, Base64.NO_WRAP);
    }

    /** Throws on a wrong key and on altered or malformed text. */
    public String decrypt(String text, String key) throws Exception
    {
        byte[] message = Base64.decode(text, Base64.NO_WRAP);
        if (message.length < IV_SIZE)
        {
            throw new IllegalArgumentException("encrypted text too short");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(message, IV_SIZE));
        return new String(cipher.doFinal(message, IV_SIZE, message.length - IV_SIZE), "UTF-8");
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception
    {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
