/*
 * Tests of ReplayCache, whose checkReplay is expected to answer true for an authenticator seen
 * before or lying outside the time window around the cache's latest time, and of
 * ReplayCacheCleaner, which empties caches not seen lately. forName gives one cache per name, so
 * each test takes its own name and no state passes between tests; holds looks into the slots
 * directly.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class ReplayCacheTest {

    private static final long NOW = System.currentTimeMillis();

    /**
     * Five minutes in milliseconds; the window tests place times one second beyond it.
     */
    private static final long SKEW = 300 * 1000L;

    /**
     * Realm, client name and cusec are fixed, so keys differ only by cache name and time, while
     * seqNumber changes content without changing the key.
     */
    private static Authenticator auth(long time, Integer seqNumber) {
        return new Authenticator("EXAMPLE", "client", new KerberosTime(time), 7, seqNumber);
    }

    private static ReplayCache cache(String name, long latestTime) throws GSSException {
        ReplayCache rc = ReplayCache.forName(name);
        rc.setLatestTime(new KerberosTime(latestTime));
        return rc;
    }

    private static boolean holds(ReplayCache rc, Authenticator a) {
        for (HashMap slot : ReplayCache.getSlots(rc))
            if (slot != null && slot.containsKey(new AuthenticatorKey(rc, a)))
                return true;
        return false;
    }

    @Test
    void sameAuthenticatorTwiceIsAReplay() throws GSSException {
        ReplayCache rc = cache("replay", NOW);
        Authenticator a = auth(NOW, null);

        assertFalse(rc.checkReplay(a));
        assertTrue(rc.checkReplay(a));
    }

    @Test
    void cleanerClearsCachesLastSeenHalfAnIntervalAgo() throws Exception {
        ReplayCache idle = cache("cleaner idle", NOW);
        ReplayCache busy = cache("cleaner busy", NOW);
        idle.checkReplay(auth(NOW, null));
        busy.checkReplay(auth(NOW, null));

        // runs 2 s after its start: idle was seen 2 s before, busy 0.5 s before
        ReplayCacheCleaner cleaner = new ReplayCacheCleaner(2);
        // idle is stamped now and busy 1.5 s ahead, so at the cleaner's run they sit either side
        // of half its interval.
        cleaner.recordAccess(idle.getName(), System.currentTimeMillis());
        cleaner.recordAccess(busy.getName(), System.currentTimeMillis() + 1500);
        cleaner.setDaemon(true);
        cleaner.start();

        // Polls up to 30 times 100 ms, 3 s in all, for the cleaner to empty idle.
        for (int i = 0; i < 30 && holds(idle, auth(NOW, null)); i++)
            Thread.sleep(100);
        assertFalse(holds(idle, auth(NOW, null)));
        assertTrue(holds(busy, auth(NOW, null)));
    }

    @Test
    void forNameKeepsOneCachePerNameAndRefusesNull() throws GSSException {
        assertSame(ReplayCache.forName("shared"), ReplayCache.forName("shared"));

        GSSException e = assertThrows(GSSException.class, () -> ReplayCache.forName(null));
        assertEquals(GSSException.FAILURE, e.getMajor());
        assertThrows(GSSException.class, () -> ReplayCache.forName("null auth").checkReplay(null));
    }

    @Test
    void oneAuthenticatorFromTwoThreadsAtOnceIsOneReplay() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // A fresh name each round gives an empty cache, so in each of 2000 rounds exactly one
            // thread must see the replay and the two results differ.
            for (int round = 0; round < 2000; round++) {
                String name = "two threads " + round;
                AtomicInteger started = new AtomicInteger();
                Callable<Boolean> check = () -> {
                    // spin, so that both threads go on at the same moment
                    started.incrementAndGet();
                    while (started.get() < 2)
                        Thread.onSpinWait();
                    return cache(name, NOW).checkReplay(auth(NOW, null));
                };
                Future<Boolean> first = pool.submit(check);
                Future<Boolean> second = pool.submit(check);
                assertNotEquals(first.get(), second.get(), name);
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void sameKeyWithOtherContentIsNoReplay() throws GSSException {
        ReplayCache rc = cache("other content", NOW);

        // Same ctime and cusec, so the same key, yet sequence numbers 1 and 2 are not taken as a
        // replay.
        assertFalse(rc.checkReplay(auth(NOW, 1)));
        assertFalse(rc.checkReplay(auth(NOW, 2)));
    }

    @Test
    void timesOutsideTheWindowAreRejected() throws GSSException {
        ReplayCache first = cache("outside first", NOW);
        // A time 301 s before the latest is rejected even by an empty cache; below, 600 s ahead is
        // rejected too.
        assertTrue(first.checkReplay(auth(NOW - SKEW - 1000, null)));

        ReplayCache rc = cache("outside", NOW);
        assertFalse(rc.checkReplay(auth(NOW, null)));
        assertTrue(rc.checkReplay(auth(NOW - SKEW - 1000, null)));
        assertTrue(rc.checkReplay(auth(NOW + 2 * SKEW, null)));
    }

    @Test
    void movingPastThePurgeThresholdDropsTheOldestSlots() throws GSSException {
        ReplayCache rc = cache("purge", NOW);
        // old sits 290 s before NOW, inside the window; once the latest time moves to NOW + 20 s
        // it is 310 s back, past it.
        Authenticator old = auth(NOW - SKEW + 10000, null);
        Authenticator recent = auth(NOW, null);
        assertFalse(rc.checkReplay(old));
        assertFalse(rc.checkReplay(recent));

        rc.setLatestTime(new KerberosTime(NOW + 20000));
        assertFalse(rc.checkReplay(auth(NOW + 20000, null)));

        // After the check at the new time the slot holding old is gone while recent's stays, and
        // old now reads as rejected.
        assertFalse(holds(rc, old));
        assertTrue(holds(rc, recent));
        assertTrue(rc.checkReplay(old));
    }
}
