package com.jaldelia.utils;

import java.security.SecureRandom;

/**
 * Makes the random api key that RequestHelper signs requests with.
 */
public class ApiKeyGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 16 random bytes as 32 lowercase hex digits.
     */
    public static String generate() {
        byte bytes[] = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return key.toString();
    }
}
