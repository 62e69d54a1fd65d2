/*
 * Tests of EncChecksumPair, which pairs an encryption type with a checksum type and codes each as
 * a two-byte blob. Each place must get a type of its own kind, and the decoders must turn each
 * known blob back into its type and refuse any other.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class EncChecksumPairTest {

    @Test
    void typeOfTheWrongKindIsABadQop() {
        // TYPE_8, a checksum type, in the encryption place; below, encryption TYPE_5 in the
        // checksum place.
        GSSException checksumAsEnc = assertThrows(GSSException.class,
            () -> new EncChecksumPair(EncChecksumPair.TYPE_8, EncChecksumPair.TYPE_8));
        GSSException encAsChecksum = assertThrows(GSSException.class,
            () -> new EncChecksumPair(EncChecksumPair.TYPE_5, EncChecksumPair.TYPE_5));
        assertEquals(GSSException.BAD_QOP, checksumAsEnc.getMajor());
        assertEquals(GSSException.BAD_QOP, encAsChecksum.getMajor());
    }

    @Test
    void decodersRefuseMalformedBlobs() {
        // {4, 0} is the blob of TYPE_5, so these are a null, a blob one byte short, a second byte
        // other than 0 and an unknown first byte; the next list does the same around {2, 0}, the
        // blob of TYPE_8.
        byte[][] bad = { null, { 4 }, { 4, 1 }, { 99, 0 } };
        for (byte[] blob : bad) {
            assertThrows(GSSException.class, () -> EncChecksumPair.decodeEncType(blob));
        }
        byte[][] badCksum = { null, { 2 }, { 2, 1 }, { 99, 0 } };
        for (byte[] blob : badCksum) {
            assertThrows(GSSException.class, () -> EncChecksumPair.decodeCksumType(blob));
        }
    }

    // the job, over every type: each pair encodes to its blobs and decodes back
    @Test
    void pairsEncodeEveryTypeAndDecodeItBack() throws GSSException {
        int[] encTypes = { EncChecksumPair.TYPE_2, EncChecksumPair.TYPE_4, EncChecksumPair.TYPE_5 };
        byte[][] encBlobs = { { 0, 0 }, { 17, 0 }, { 4, 0 } };
        int[] cksumTypes = { EncChecksumPair.TYPE_6, EncChecksumPair.TYPE_7,
                             EncChecksumPair.TYPE_8, EncChecksumPair.TYPE_9 };
        // TYPE_9's blob is two 0xFF bytes, which Java writes as -1.
        byte[][] cksumBlobs = { { 0, 0 }, { 16, 0 }, { 2, 0 }, { -1, -1 } };

        for (int i = 0; i < encTypes.length; i++) {
            // TYPE_8 here and TYPE_5 below are fixed valid partners, so only the type under test
            // changes.
            byte[] blob = new EncChecksumPair(encTypes[i], EncChecksumPair.TYPE_8).encodeEncType();
            assertArrayEquals(encBlobs[i], blob, "encryption type " + encTypes[i]);
            assertEquals(encTypes[i], EncChecksumPair.decodeEncType(blob));
        }
        for (int i = 0; i < cksumTypes.length; i++) {
            byte[] blob = new EncChecksumPair(EncChecksumPair.TYPE_5, cksumTypes[i]).encodeCksumType();
            assertArrayEquals(cksumBlobs[i], blob, "checksum type " + cksumTypes[i]);
            assertEquals(cksumTypes[i], EncChecksumPair.decodeCksumType(blob));
        }
    }
}
