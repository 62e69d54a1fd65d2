/*
 * Each subclass supplies one encryption type's numbers and sizes and its encryption, decryption
 * and checksum operations. The encrypt and decrypt overloads differ only in whether an IV and a
 * key usage are passed. Only the decrypt methods declare KrbApErrException, so a Kerberos AP error
 * can arise from decryption but not from encryption or checksums.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type: its numbers, and encryption and decryption
 * of data with a key.
 */
public abstract class CipherBase {

    public abstract int eType();

    public abstract byte[] decryptedData(byte[] encryptedData);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int keyUsage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    /**
     * Every decrypt overload returns void, unlike every encrypt overload, which returns a byte
     * array.
     */
    public abstract void decrypt(byte[] data, byte[] key, byte[] iv)
        throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int keyUsage) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int keyUsage)
        throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int keyUsage)
        throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int keyUsage)
        throws KrbApErrException, KrbCryptoException;
}
