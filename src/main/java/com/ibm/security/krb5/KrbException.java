package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

/**
 * A Kerberos failure. Its message is either a key, formatted with its
 * arguments through {@link PropertyResource}, or a raw text given as it is.
 * The class name that callers pass is the raising class's, which the
 * exception's own class already tells.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    public KrbException(String className, String message, Object[] args) {
        this(className, PropertyResource.getGeneralInstance().getFormattedString(message, args), true);
    }

    public KrbException(String className, String message, boolean raw) {
        super(raw ? message : PropertyResource.getGeneralInstance().getString(message));
    }
}
