/*
 * Encrypts and decrypts strings with AES and carries the ciphertext as Base64 text. The key comes
 * from Data.data.serial: the UTF-8 bytes of that text are hashed with SHA-256, and the first 16
 * bytes form a 128-bit key. serial is only set by Data.reload, so that has to run before either
 * method. Text made under one serializerKey can't be read back under another.
 */
package de.bribetia.bauth.util;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESSerializer {
    public static AESSerializer aesSerializer = new AESSerializer();

    /**
     * The key is rebuilt from serial on every call, so a reload that changes serializerKey takes
     * effect for the next call.
     */
    public SecretKeySpec serializeSecret() throws Exception {
        byte[] key = Data.data.serial.getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        key = sha.digest(key);
        key = Arrays.copyOf(key, 16);
        return new SecretKeySpec(key, "AES");
    }

    public String serializeGoogleKey(String keyClear) throws Exception {

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, serializeSecret());
        // Both directions use the same "AES" transformation string and the platform default
        // charset, so they must be changed together.
        byte[] encrypted = cipher.doFinal(keyClear.getBytes());

        return Base64.getEncoder().encodeToString(encrypted);
    }

    public String deserializeGoogleKey(String keySerialized) throws Exception {
        // Input that isn't valid Base64, or wasn't encrypted under the current key, makes this
        // method throw instead of returning text.
        byte[] crypted = Base64.getDecoder().decode(keySerialized);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, serializeSecret());
        byte[] cipherData = cipher.doFinal(crypted);

        return new String(cipherData);
    }
}
