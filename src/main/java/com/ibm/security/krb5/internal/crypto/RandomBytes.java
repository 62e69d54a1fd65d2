package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders.
 */
final class RandomBytes {

    private static final SecureRandom random = new SecureRandom();

    /**
     * @return n bytes from a SecureRandom
     */
    static byte[] nextBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }
}
