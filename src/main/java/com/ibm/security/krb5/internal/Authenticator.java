package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A Kerberos authenticator (RFC 4120, 5.5.1), holding what the replay check
 * and its key need: client realm and name, ctime, cusec and an optional
 * sequence number.
 */
public class Authenticator {

    private String crealm;

    private String cname; // components separated by '/'

    private KerberosTime ctime;

    private int cusec;

    private Integer seqNumber; // null where absent

    public Authenticator(String crealm, String cname, KerberosTime ctime, int cusec, Integer seqNumber) {
        this.crealm = crealm;
        this.cname = cname;
        this.ctime = ctime;
        this.cusec = cusec;
        this.seqNumber = seqNumber;
    }

    /**
     * @return ctime
     */
    public KerberosTime getTime() {
        return ctime;
    }

    public int getCusec() {
        return cusec;
    }

    /**
     * @return the DER encoding: [APPLICATION 2] SEQUENCE of authenticator-vno,
     * crealm, cname, cusec, ctime and seq-number where present
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        if (crealm == null || cname == null || ctime == null)
            throw new Asn1Exception("authenticator lacks crealm, cname or ctime");

        // PrincipalName: name-type NT-PRINCIPAL, name-string
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (String component : cname.split("/"))
            names.write(encode(0x1B, component.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream principal = new ByteArrayOutputStream();
        principal.write(encode(0xA0, encodeInteger(1)));
        principal.write(encode(0xA1, encode(0x30, names.toByteArray())));

        SimpleDateFormat generalized = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        generalized.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] time = generalized.format(new Date(ctime.getTime())).getBytes(StandardCharsets.US_ASCII);

        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        fields.write(encode(0xA0, encodeInteger(5)));
        fields.write(encode(0xA1, encode(0x1B, crealm.getBytes(StandardCharsets.UTF_8))));
        fields.write(encode(0xA2, encode(0x30, principal.toByteArray())));
        fields.write(encode(0xA4, encodeInteger(cusec)));
        fields.write(encode(0xA5, encode(0x18, time)));
        if (seqNumber != null)
            fields.write(encode(0xA7, encodeInteger(seqNumber.intValue() & 0xFFFFFFFFL)));
        return encode(0x62, encode(0x30, fields.toByteArray()));
    }

    // an INTEGER, in the fewest two's complement bytes
    private static byte[] encodeInteger(long value) {
        return encode(0x02, BigInteger.valueOf(value).toByteArray());
    }

    // a tag, a definite length and the content
    private static byte[] encode(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 128) {
            out.write(length);
        } else {
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--)
                out.write(length >>> (8 * i));
        }
        out.write(content, 0, length);
        return out.toByteArray();
    }
}
