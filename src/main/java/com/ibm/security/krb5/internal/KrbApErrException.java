package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos AP error, such as 31, integrity check failed.
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(KrbApErrException.class.getName(), "Kerberos AP error " + code, true);
    }

    // message is a key, formatted with args
    public KrbApErrException(int code, String message, Object[] args) {
        super(KrbApErrException.class.getName(), "Kerberos AP error " + code + ": " + message, args);
    }
}
