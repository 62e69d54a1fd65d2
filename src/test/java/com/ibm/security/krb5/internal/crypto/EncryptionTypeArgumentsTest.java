package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

// The encryption types' checks, which come before their JCA look-ups.
class EncryptionTypeArgumentsTest {

    // bad data, keys and IVs, short cipher text, and calls without a key usage
    private static void assertRefusesBadCalls(CipherBase cipher, int keySize, int blockSize, int checksumSize) {
        byte[] data = new byte[32];
        byte[] key = new byte[keySize];

        assertThrows(IllegalArgumentException.class, () -> cipher.encrypt(null, key, 1));
        assertThrows(IllegalArgumentException.class, () -> cipher.decrypt(data, null, 1));
        assertThrows(IllegalArgumentException.class, () -> cipher.encrypt(data, new byte[keySize - 8], 1));
        assertThrows(IllegalArgumentException.class, () -> cipher.decrypt(data, key, new byte[blockSize + 1], 1));
        assertThrows(IllegalArgumentException.class, () -> cipher.decrypt(new byte[checksumSize - 1], key, 1));

        assertThrows(UnsupportedOperationException.class, () -> cipher.encrypt(data, key));
        assertThrows(UnsupportedOperationException.class, () -> cipher.encrypt(data, key, new byte[blockSize]));
        assertThrows(UnsupportedOperationException.class, () -> cipher.decrypt(data, key));
        assertThrows(UnsupportedOperationException.class, () -> cipher.decrypt(data, key, new byte[blockSize]));
    }

    @Test
    void aes128RefusesBadCallsAndNonPrintablePasswords() {
        assertRefusesBadCalls(new Aes128CtsCipher(), 16, 16, 12);
        assertThrows(IllegalArgumentException.class, () -> Aes128CtsCipher.stringToKeyDefault("pass\u00e9"));
        assertThrows(IllegalArgumentException.class, () -> Aes128CtsCipher.stringToKeyWithSalt("pass", "salt\n"));
    }

    @Test
    void aes256RefusesBadCallsAndNonPrintablePasswords() {
        assertRefusesBadCalls(new Aes256CtsHmacSha1(), 32, 16, 12);
        assertThrows(IllegalArgumentException.class, () -> Aes256CtsHmacSha1.passwordToKey("pass\u00e9"));
        assertThrows(IllegalArgumentException.class, () -> Aes256CtsHmacSha1.saltedPasswordToKey("pass", "salt\n"));
    }

    @Test
    void des3RefusesBadCallsAndANullPassword() {
        assertRefusesBadCalls(new Des3EType(), 24, 8, 20);
        assertThrows(IllegalArgumentException.class, () -> Des3EType.stringToKey(null));
    }
}
