/*
 * Two authenticators share a replay-slot key when their cache name, ctime in milliseconds and
 * cusec all match; realm, client name and sequence number play no part, and equal keys hash alike
 * because hashCode mixes the same three fields.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;

/**
 * Key of an authenticator in the replay slots: the cache's name, ctime
 * and cusec.
 */
class AuthenticatorKey {

    private String cacheName;

    private long ctime;

    private int cusec;

    AuthenticatorKey(ReplayCache rc, Authenticator auth) {
        cacheName = rc.getName();
        ctime = auth.getTime().getTime();
        cusec = auth.getCusec();
    }

    public boolean equals(Object o) {
        if (!(o instanceof AuthenticatorKey))
            return false;
        AuthenticatorKey other = (AuthenticatorKey) o;
        return cacheName.equals(other.cacheName) && ctime == other.ctime && cusec == other.cusec;
    }

    public int hashCode() {
        return cacheName.hashCode() ^ Long.hashCode(ctime) ^ cusec;
    }

    /**
     * Example: ctime 1000 and cusec 7 in cache "a" print as "a:1000:7".
     */
    public String toString() {
        return cacheName + ":" + ctime + ":" + cusec;
    }
}
