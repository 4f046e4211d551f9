/*
 * Computes an HMAC-MD5 of UTF-8 text under a UTF-8 key and writes the 16-byte result as 32 hex
 * digits.
 */
package com.brirolin.base.toolkit;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MACCrypto {

    /**
     * @return HMAC-MD5 of data under key, as lower-case hex
     */
    public static String encodeMD5(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The mask turns the signed byte into 0 to 255, and %02x pads to two digits, so a byte
            // of 10 gives "0a" and -1 gives "ff".
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
