package com.ibm.security.krb5.internal;

/**
 * A Kerberos time, held in milliseconds since the epoch.
 */
public class KerberosTime {

    private long time;

    public KerberosTime(long time) {
        this.time = time;
    }

    /**
     * @return the time in milliseconds
     */
    public long getTime() {
        return time;
    }
}
