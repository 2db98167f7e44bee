/*
 * One-way string digests. encrypt derives a 256-bit PBKDF2-HMAC-SHA1 key from the text with a
 * fixed salt and 10000 iterations and returns it as Base64 without line breaks, so equal inputs
 * always give equal strings. encrypt512 produces a SHA-512 crypt string with a fresh random salt,
 * so its output differs on each call.
 */
package com.fenvovex.fhomeradio.common.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;

public class SecurityUtils {
    private final static String USERNAME = "fhome123";
    public static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";

    private static final int ITERATION_COUNT = 10000;
    private static final int KEY_LENGTH = 256; // bits

    /**
     * Empty or null text returns "" without deriving a key. A 32-byte key encodes to 44 Base64
     * characters, the last one being a padding character.
     */
    public static String encrypt(final String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return encrypt(getKey(USERNAME.getBytes(), text));
    }

    private static String encrypt(final byte[] src) {
        String key = "";
        try {
            key = new String(Base64.encode(src, Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return key;
    }

    private static byte[] getKey(final byte[] salt, final String password) {
        byte[] keyBytes = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
            keyBytes = factory.generateSecret(keySpec).getEncoded();
            int halfKey = 32; //bytes
            byte[] cipher = new byte[halfKey];
            System.arraycopy(keyBytes, 0, cipher, 0, halfKey);
        } catch (Throwable t) {
            Log.e("SecurityUtils", "Error while generating key", t);
        }
        return keyBytes;
    }

//    ============================ SHA-512 ==============================================


    public static String encrypt512(String pwd) {
        return Crypt.crypt(pwd, salt());
    }

    /**
     * The "$6$" prefix selects SHA-512 in crypt. It is followed by 16 random characters between
     * '0' and 'z', kept only if they are letters or digits, so the punctuation in that range never
     * appears. Crypt returns the form $6$salt$hash.
     */
    private static String salt() {
        String CRYPTPREFIX = "$6$";
        RandomStringGenerator generator = new RandomStringGenerator.Builder()
                .withinRange('0', 'z')
                .filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS)
                .build();
        return CRYPTPREFIX + generator.generate(16);
    }
}
