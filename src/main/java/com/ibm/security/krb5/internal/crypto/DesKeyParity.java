package com.ibm.security.krb5.internal.crypto;

/**
 * Odd parity of DES keys.
 */
final class DesKeyParity {

    /**
     * Sets odd parity, in each byte's low bit, on the 8 bytes from offset.
     */
    static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xFE;
            key[i] = (byte) (high | ((Integer.bitCount(high) & 1) ^ 1));
        }
    }
}
