/*
 * Each method fetches the text for the key from the shared PropertyResource and throws at once, so
 * none ever returns normally; since each is declared void, a caller still needs its own return or
 * throw after the call to satisfy the compiler.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Helpers that take a message through {@link PropertyResource} and throw
 * the exception that carries it.
 */
public class I18NException {

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throw new GSSException(major, minor, PropertyResource.getGeneralInstance().getString(key));
    }

    /**
     * MessageFormat fills the key's {0}, {1} places from args, so key "bad {0}" with args {"qop"}
     * gives "bad qop"; a single quote in the key is read as quoting, not printed.
     */
    public static void throwGSSException(int major, int minor, String key, Object[] args)
            throws GSSException {
        throw new GSSException(major, minor,
                               PropertyResource.getGeneralInstance().getFormattedString(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throw new IllegalArgumentException(PropertyResource.getGeneralInstance().getString(key));
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(
                PropertyResource.getGeneralInstance().getFormattedString(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(PropertyResource.getGeneralInstance().getString(key));
    }
}
