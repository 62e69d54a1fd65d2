package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.crypto.Aes128CtsCipher;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.util.Arrays;

/**
 * Calls each job once, as the Kerberos mechanism would, and prints what
 * comes back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // the QOP pair and its two-byte encodings
        EncChecksumPair pair = new EncChecksumPair(EncChecksumPair.DEFAULT_ENC_TYPE,
                                                   EncChecksumPair.DEFAULT_CKSUM_TYPE);
        byte[] enc = pair.encodeEncType();
        byte[] cksum = pair.encodeCksumType();
        System.out.println("encryption type " + pair.getEncType() + " encodes to " + Arrays.toString(enc)
                           + ", decodes to " + EncChecksumPair.decodeEncType(enc));
        System.out.println("checksum type " + pair.getCksumType() + " encodes to " + Arrays.toString(cksum)
                           + ", decodes to " + EncChecksumPair.decodeCksumType(cksum));

        // the replay cache, asked twice about one authenticator
        ReplayCache cache = ReplayCache.forName("host/server.example@EXAMPLE");
        KerberosTime now = new KerberosTime(System.currentTimeMillis());
        cache.setLatestTime(now);
        Authenticator auth = new Authenticator("EXAMPLE", "client", now, 123, null);
        for (int i = 0; i < 2; i++)
            System.out.println(cache.checkReplay(auth) ? "replay" : "no replay");

        // a debug category switched on and written to
        Debug debug = new Debug();
        debug.set(Debug.OPTS_CAT_CONTEXT);
        debug.out(Debug.OPTS_CAT_CONTEXT, "debug: context category on");

        // an encryption type; its hidden algorithm names are blank
        try {
            new Aes128CtsCipher().encrypt(new byte[] { 1, 2, 3 }, new byte[16], 1);
        } catch (KrbCryptoException e) {
            System.out.println("encrypt: " + e);
        }
    }
}
