package com.ibm.security.krb5.internal.util;

/**
 * Tells the platform's default encoding apart.
 */
public class PlatformEncoding {

    /**
     * @return true where the default charset is not ASCII-based (EBCDIC)
     */
    public static boolean isAlternate() {
        return "A".getBytes()[0] != 0x41;
    }
}
