package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 *
 * Class to access a system property's boolean value
 */

class BooleanPropertyAction implements PrivilegedAction {
    // Key to access the system property
    private static final String propertyName = xorToString("".toCharArray());

    public Object run() {
       return new Boolean(Boolean.getBoolean(propertyName));
    }

    // decoding of the obfuscated string
    private static String xorToString(char [] c) {
        int i = c.length;
        for (int j = 0; j < i; j++) {
            switch (j%5) {
            case 0:
                c[j] ^= 23;
                break;
            case 1:
                c[j] ^= 80;
                break;
            case 2:
                c[j] ^= 18;
                break;
            case 3:
                c[j] ^= 125;
                break;
            default:
                c[j] ^= 61;
            }
        }
        return new String(c).intern();
    }
}
