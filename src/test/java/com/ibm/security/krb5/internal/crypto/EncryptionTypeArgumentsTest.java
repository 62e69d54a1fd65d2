/*
 * assertRefusesBadCalls runs one set of bad calls against each encryption type with its key, block
 * and checksum sizes, and each type's test adds its own password checks.
 * assertEachThreadGetsItsOwnChecksum runs a helper from two threads at once, each against an
 * HMAC-SHA1 it computed itself, so state shared by the helper's calls would show as a wrong
 * checksum.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

// The encryption types' checks, which come before their JCA look-ups, and
// their checksum helpers, which are handed a Mac and look nothing up.
class EncryptionTypeArgumentsTest {

    /**
     * Matches the helpers' signature, so Aes128CtsCipher::hmacWith and
     * Aes256CtsHmacSha1::checksumWithMac fit it.
     */
    interface ChecksumHelper {
        byte[] checksum(byte[] data, byte[] key, Mac mac) throws Exception;
    }

    // two threads at once, each with its own Mac, data and key
    private static void assertEachThreadGetsItsOwnChecksum(ChecksumHelper helper) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Future<?>[] runs = new Future<?>[2];
            for (int t = 0; t < 2; t++) {
                // Thread 0 gets zero data and a key of ones, thread 1 data of ones and a key of
                // twos, so their checksums differ.
                byte[] data = new byte[40];
                byte[] key = new byte[16];
                Arrays.fill(data, (byte) t);
                Arrays.fill(key, (byte) (t + 1));
                runs[t] = pool.submit(() -> {
                    Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(new SecretKeySpec(key, "HmacSHA1"));
                    // The first 12 bytes of the HMAC, the length the helpers are held to; doFinal
                    // resets the Mac, so the helper gets it ready for new data.
                    byte[] expected = Arrays.copyOf(mac.doFinal(data), 12);
                    // 20000 repeats give the threads many chances to interleave.
                    for (int i = 0; i < 20000; i++)
                        assertArrayEquals(expected, helper.checksum(data, key, mac));
                    return null;
                });
            }
            // get rethrows a failed assertion from a thread, wrapped in an ExecutionException, so
            // the test fails.
            for (Future<?> run : runs)
                run.get();
        } finally {
            pool.shutdownNow();
        }
    }

    // bad data, keys and IVs, short cipher text, and calls without a key usage
    private static void assertRefusesBadCalls(CipherBase cipher, int keySize, int blockSize, int checksumSize) {
        byte[] data = new byte[32];
        byte[] key = new byte[keySize];

        // Null data, a null key, a key 8 bytes short, an IV one byte over the block size and
        // cipher text one byte under the checksum size each fail as an illegal argument.
        assertThrows(IllegalArgumentException.class, () -> cipher.encrypt(null, key, 1));
        assertThrows(IllegalArgumentException.class, () -> cipher.decrypt(data, null, 1));
        assertThrows(IllegalArgumentException.class, () -> cipher.encrypt(data, new byte[keySize - 8], 1));
        assertThrows(IllegalArgumentException.class, () -> cipher.decrypt(data, key, new byte[blockSize + 1], 1));
        assertThrows(IllegalArgumentException.class, () -> cipher.decrypt(new byte[checksumSize - 1], key, 1));

        // The overloads without a key usage are expected to be unsupported.
        assertThrows(UnsupportedOperationException.class, () -> cipher.encrypt(data, key));
        assertThrows(UnsupportedOperationException.class, () -> cipher.encrypt(data, key, new byte[blockSize]));
        assertThrows(UnsupportedOperationException.class, () -> cipher.decrypt(data, key));
        assertThrows(UnsupportedOperationException.class, () -> cipher.decrypt(data, key, new byte[blockSize]));
    }

    @Test
    void aes128RefusesBadCallsAndNonPrintablePasswords() {
        assertRefusesBadCalls(new Aes128CtsCipher(), 16, 16, 12);
        // An é in the password and a newline in the salt are both refused.
        assertThrows(IllegalArgumentException.class, () -> Aes128CtsCipher.stringToKeyDefault("pass\u00e9"));
        assertThrows(IllegalArgumentException.class, () -> Aes128CtsCipher.stringToKeyWithSalt("pass", "salt\n"));
    }

    @Test
    void aes128ChecksumsFromTwoThreadsKeepTheirOwnMac() throws Exception {
        assertEachThreadGetsItsOwnChecksum(Aes128CtsCipher::hmacWith);
    }

    @Test
    void aes256RefusesBadCallsAndNonPrintablePasswords() {
        assertRefusesBadCalls(new Aes256CtsHmacSha1(), 32, 16, 12);
        assertThrows(IllegalArgumentException.class, () -> Aes256CtsHmacSha1.passwordToKey("pass\u00e9"));
        assertThrows(IllegalArgumentException.class, () -> Aes256CtsHmacSha1.saltedPasswordToKey("pass", "salt\n"));
    }

    @Test
    void aes256ChecksumsFromTwoThreadsKeepTheirOwnMac() throws Exception {
        assertEachThreadGetsItsOwnChecksum(Aes256CtsHmacSha1::checksumWithMac);
    }

    @Test
    void des3RefusesBadCallsAndANullPassword() {
        // Des3 takes 24-byte keys, 8-byte blocks and a 20-byte checksum.
        assertRefusesBadCalls(new Des3EType(), 24, 8, 20);
        assertThrows(IllegalArgumentException.class, () -> Des3EType.stringToKey(null));
    }
}
