/*
 * Turns text into the Base64 form of its DES-encrypted UTF-8 bytes and back. The key is built once
 * in the constructor, and each call creates its own Cipher, so an instance holds nothing but the
 * key. encrypt and decrypt invert each other only under the same key phrase.
 */
package com.braravik.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypts text with DES under a key made of the first 8 bytes of a phrase (UTF-8) and gives it
 * back as Base64.
 */
public class DesEncrypter {

    private final SecretKey key;

    public DesEncrypter(String key) {
        try {
            // DESKeySpec reads only the first 8 bytes, so phrases that match in those bytes give
            // the same key, and a phrase shorter than 8 bytes fails with IllegalArgumentException.
            this.key = SecretKeyFactory.getInstance("DES").generateSecret(
                    new DESKeySpec(key.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Unusable DES key", ex);
        }
    }

    /** The Base64 text of the encrypted UTF-8 bytes of text; null for null. */
    public String encrypt(String text) {
        if (text == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS5 padding fills the data to a multiple of 8 bytes: 3 bytes of text become 8
            // bytes, which is 12 Base64 characters.
            return Base64.getEncoder().encodeToString(
                    cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("DES encryption failed", ex);
        }
    }

    /** The text that {@link #encrypt} turned into the given Base64 text; null for null. */
    public String decrypt(String text) {
        if (text == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Malformed Base64 throws IllegalArgumentException straight from the decoder; a length
            // that is not a multiple of 8, or bad padding, comes through the catch instead.
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Not a DES encrypted text", ex);
        }
    }
}
