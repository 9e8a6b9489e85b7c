/*
 * Hashes a string with MD5 and returns the digest as lowercase hexadecimal.
 */
package com.iot.tn.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AlgorithmUtil {
    public static String getMD5EncryptedString(String encTarget){
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        } // Encryption algorithm
        mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
        // Signum 1 keeps the number positive, and toString(16) drops leading zeros; a digest
        // starting with byte 0x0f gives 31 digits and needs one zero.
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        // pad the hex digest to 32 characters
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        return md5;
    }
}
