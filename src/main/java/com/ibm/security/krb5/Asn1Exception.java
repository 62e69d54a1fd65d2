package com.ibm.security.krb5;

/**
 * An ASN.1 value that can't be encoded or decoded.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(String message) {
        super(Asn1Exception.class.getName(), message, true);
    }
}
