/*
 * Hashes text to a lowercase hex MD5 string. The text is encoded as UTF-8, and the digest is
 * formatted through SelraDorUtils.bytesToHex.
 */
package com.selrador.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /** The MD5 digest of the text's UTF-8 bytes, in lower-case hex. */
    public static String crypt(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return SelraDorUtils.bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only converts the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
