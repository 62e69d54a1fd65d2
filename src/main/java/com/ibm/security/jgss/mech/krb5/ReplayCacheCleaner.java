package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This Thread periodically goes thru the Hashtable of Replay Caches
 * clearing the slots of caches which have not been used for a while.
 */

class ReplayCacheCleaner extends Thread {

    long intervalMillis;

    // This hold the clients names as Key and the time stamp we last saw
    // a client entry.
    Hashtable lastSeen = new Hashtable();

    // Set when the cleaner thread is not started; caches then do not
    // register with it.
    boolean disabled = false;

    private static final String [] strings = new String [] {
        xorToString("".toCharArray()),
        xorToString("".toCharArray())
    };

    ReplayCacheCleaner(int t) {
        intervalMillis = t * 1000;
    }

    /**
     * This function is called to update the replay caches time stamps
     * for clients which are being used...
     */

    public synchronized void recordAccess(String clientName, long curTime) {
        lastSeen.put(clientName, new Long(curTime));
    }

    public void run() {

        String aName;
        long currentTime;

        for (;;) {
            // wake up once every interval
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException ee) {};

            ReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT, strings[0]);

            currentTime = System.currentTimeMillis();

            // go thru the list of caches; every cache whose last use is at
            // least half an interval old gets all its slots cleared.
            for (Enumeration e = lastSeen.keys(); e.hasMoreElements();) {

               aName = (String) e.nextElement();

               ReplayCache rc = (ReplayCache) ReplayCache.getCaches().get(aName);

               // if it is old enough for it to be cleaned up...
               synchronized (rc) {
                  if ((currentTime - ((Long) lastSeen.get(aName)).longValue()) >= (intervalMillis/2)) {
                     ReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT, strings[1]);
                     for (int i = 0; i < ReplayCache.getSlots(rc).length; i++) {
                        if (ReplayCache.getSlots(rc)[i] != null) {
                           ReplayCache.getSlots(rc)[i].clear();
                           ReplayCache.getSlots(rc)[i] = null;
                        }
                     }
                  }
               }
            }
        }
    }

    // decoding of the obfuscated strings
    private static String xorToString(char [] c) {
        int i = c.length;
        for (int j = 0; j < i; j++) {
            switch (j%5) {
            case 0:
                c[j] ^= 82;
                break;
            case 1:
                c[j] ^= 4;
                break;
            case 2:
                c[j] ^= 126;
                break;
            case 3:
                c[j] ^= 114;
                break;
            default:
                c[j] ^= 98;
            }
        }
        return new String(c).intern();
    }
}
