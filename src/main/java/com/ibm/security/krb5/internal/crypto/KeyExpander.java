package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * n-fold (RFC 3961, 5.1): stretches or folds its input to n bytes.
 */
final class KeyExpander {

    private byte[] input;

    KeyExpander(byte[] input) {
        this.input = input;
    }

    KeyExpander(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the input n-folded to n bytes; an empty input gives n zero bytes
     */
    byte[] expand(int n) {
        byte[] out = new byte[n];
        int inBytes = input.length;
        if (inBytes == 0)
            return out;
        int inBits = inBytes * 8;
        int lcm = n / gcd(n, inBytes) * inBytes;

        // byte i of the input's copies, each copy rotated right 13 bits more
        // than the last, is added into byte i % n of the output, with carry
        int sum = 0;
        for (int i = lcm - 1; i >= 0; i--) {
            int msbit = (inBits - 1 + (inBits + 13) * (i / inBytes) + ((inBytes - i % inBytes) << 3)) % inBits;
            int pair = ((input[(inBytes - 1 - (msbit >>> 3)) % inBytes] & 0xFF) << 8)
                | (input[(inBytes - (msbit >>> 3)) % inBytes] & 0xFF);
            sum += ((pair >>> ((msbit & 7) + 1)) & 0xFF) + (out[i % n] & 0xFF);
            out[i % n] = (byte) sum;
            sum >>>= 8;
        }
        // one's complement addition: the last carry goes round again
        for (int i = n - 1; i >= 0 && sum != 0; i--) {
            sum += out[i] & 0xFF;
            out[i] = (byte) sum;
            sum >>>= 8;
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
