package com.ibm.security.krb5;

import com.ibm.security.jgss.Debug;

/**
 * Debug output of the krb5 code. One shared {@link Debug} holds the
 * categories; the prefix given leads each line.
 */
public class Krb5Debug {

    private static final Debug debug = new Debug();

    private String prefix;

    public Krb5Debug(String prefix) {
        this.prefix = prefix;
    }

    /**
     * @return whether the category is on
     */
    public static boolean on(int category) {
        return debug.on(category);
    }

    public void out(int category, String s) {
        debug.out(category, prefix + s);
    }

    // the prefix, then a hex dump of the bytes
    public void out(int category, byte[] b) {
        debug.out(category, prefix);
        debug.out(category, b);
    }
}
