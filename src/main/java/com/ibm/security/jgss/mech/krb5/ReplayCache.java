package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.ietf.jgss.GSSException;

/**
 * Replay cache for Kerberos authenticators. One cache is kept per client
 * name; authenticators are stored in time slots that together cover twice
 * the configured clock skew.
 */

class ReplayCache {

    private static final String [] messages = new String [] {
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars(""))
    };

    // debug output, also used by the cleaner
    private static Debug jgssDebug = new Debug();

    // clock skew definition, in seconds.
    private static int clockSkewSeconds = 300;

    static {
        // only try to set clock skew value when the class is first initialized
        try {
           Config clockSkewConfig = Config.getInstance();
           clockSkewSeconds = clockSkewConfig.getDefaultIntValue(
                                         xorToString(xorChars("")),
                                         xorToString(xorChars("")));
           if (clockSkewSeconds == Integer.MIN_VALUE) {
              clockSkewSeconds = 300;
           }
        } catch (KrbException e) {
           // if default value retrieval fails, we'll use the one we have
           clockSkewSeconds = 300;
        }
    }

    // when set, the cleaner thread is not started
    private static boolean skipAP_REQReplayCache = false;

    static {
       // only try to set skipAP_REQReplayCache when the class is first initialized
       try {
          skipAP_REQReplayCache = ((Boolean) AccessController.doPrivileged(new BooleanPropertyAction())).booleanValue();
       }
       catch (Exception e) { }
    };

    // Replay caches keyed by client name; the cleaner thread reads it too.
    private static final Hashtable caches = new Hashtable();

    private String clientName = null;

    private int baseSlot;       // base array slot

    private long startTime;  // time in ms for base slot

    private long latestTime; // last message's time - in ms

    private int slotCount;  // number of slots in HashMap[] array

    private int purgeThreshold; // replay cache purge interval in ms

    private int slotMillis; // size of slots in ms

    private HashMap [] slots; // slots to hold authenticators replay

    // Clean replay caches.
    private static ReplayCacheCleaner cleaner;

    static {
        // get timeout value
        cleaner = new ReplayCacheCleaner(clockSkewSeconds * 2);

        if (!skipAP_REQReplayCache) {
            cleaner.setPriority(Thread.currentThread().getPriority() - 1);
            cleaner.setDaemon(true);
            cleaner.start();
        } else {
            cleaner.disabled = true;
        }
    }

    private ReplayCache (String s) {
        clientName = s;
        baseSlot = 0;
        purgeThreshold = 10000;
        slotMillis = 5000;

        // get initial slot size.
        double slotCountDouble = (clockSkewSeconds * 2 * 1000.0)/slotMillis + 2.0;

        // total slots plus two partial slots.
        slotCount = (clockSkewSeconds * 2 * 1000)/slotMillis + 2;
        if (slotCountDouble > slotCount) slotCount++;

        // create the list of replay slots
        slots = new HashMap [slotCount];

        // register this cache under its name
        caches.put(s, this);

        jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[16] + slotCount);
    }

    //
    // return the replay cache that corresponds to the name that is passed,
    // creating it if needed.
    //
    static synchronized ReplayCache forName(final String s) throws GSSException {
        if (s == null) I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17]);
        ReplayCache rc = (ReplayCache) caches.get(s);
        if (rc == null) {
            rc = new ReplayCache(s);
        }
        return rc;
    }

    //
    // ReplayCache's set lastest time method. The latest time used in the
    // replay cache is NOT the internal system time necessarily.
    //
    void setLatestTime(KerberosTime s) {
        latestTime = s.getTime();
    }

    //
    // Checks for replay of a certain authenticator.
    //
    // - The first authenticator initializes the start time and is stored.
    //
    // - Once the window has moved by at least purgeThreshold, the oldest
    //   slots are wiped out and the circular array advances.
    //
    // - If an authenticator with the same key is already in its slot and
    //   both encode to the same bytes, it is a replay and true is returned.
    //
    // - Otherwise the authenticator is stored and false is returned.
    //
    // - An authenticator whose time lies outside the window covered by
    //   the slots cannot be tracked; it is rejected and true is returned.
    //
    synchronized boolean checkReplay(Authenticator auth) throws GSSException {

        // sanity checking of the method input
        if (auth == null) {
           I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3]);
        }

        jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[5] +
                    (auth.getTime().getTime()) +
                    messages[4] + latestTime);

        // before we do anything else, we will register
        // this name as being used.
        if (cleaner.disabled == false)
           registerWithCleaner();

        // if this is the first time its being used, then initialize
        // basic values
        if (startTime == 0) {
           startTime = latestTime - (clockSkewSeconds * 1000); // use peer time!
           jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[2] + startTime);
           baseSlot = 0;
           long firstOffset = auth.getTime().getTime() - startTime;
           if (firstOffset < 0 || firstOffset/slotMillis >= slotCount) {
              return true;
           }
           int thisSlot = (int) (firstOffset/slotMillis);
           jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[1] + (auth.getTime().getTime()) +
                    messages[0] + thisSlot + "");

           slots[thisSlot] = new HashMap();
           slots[thisSlot].put(new AuthenticatorKey(this, auth), auth);

           // report no replays for the first authenticator in cache
           return false;
        }

        // distance from first slot to last slot
        long distanceInMillis = (latestTime - (clockSkewSeconds * 1000) - startTime);
        jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[11] + distanceInMillis +
                 messages[10] + (distanceInMillis/slotMillis));

        // only try to wipe out slots when it hits a purgeThreshold
        if (distanceInMillis >= purgeThreshold) {
           purgeSlots((int) (distanceInMillis/slotMillis));
        }

        // get the timestamp in milliseconds and find out in what slot to put
        // this timestamp and check for slot existence
        jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[9] + (auth.getTime().getTime()));

        long authTime = auth.getTime().getTime();
        // times outside the window covered by the slots cannot be tracked
        if (authTime < startTime || (authTime - startTime)/slotMillis >= slotCount) {
           return true;
        }
        int thisSlot = ((int) ((authTime - startTime)/slotMillis) + baseSlot) % slotCount;
        AuthenticatorKey authID = new AuthenticatorKey(this, auth);

        jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[8] +
                 thisSlot + messages[7] + (authTime - startTime));

        // check if this one is already in the cache; if the cached one
        // encodes to the same bytes, it's a replay
        if (slots[thisSlot] != null) {
           if (slots[thisSlot].containsKey(authID)) {

              jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[6] + authID);

              Authenticator previousAuth = (Authenticator) slots[thisSlot].get(authID);
              byte [] previousMsg = null;
              byte [] thisMsg = null;
              try {
                 previousMsg = previousAuth.asn1Encode();
                 thisMsg = auth.asn1Encode();
              } catch (Asn1Exception ae) {
              } catch (IOException ie) {
              }
              if (Arrays.equals(previousMsg, thisMsg) == true) {
                 jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[6] + authID); // REPLAY !!
                 return true;
              }
              // else, it's the same ID, but it's a different msg...
              return false;
           }
           // if no matching msg, add this one
           else
              slots[thisSlot].put(authID, auth);
        } else {
           slots[thisSlot] = new HashMap();
           slots[thisSlot].put(authID, auth);
        }

        // report no replay for the authenticator
        return false;
    }

    //
    // Returns the name of this replay cache object.
    //
    String getName() {
        return clientName;
    }

    //
    // Register in the cleaner hash this replay cache is currently in
    // active use. The lastseen time in the cleaner is set so the next
    // cleaner run doesn't clean it.
    //
    private void registerWithCleaner() {

       cleaner.recordAccess(clientName, latestTime);
    }

    //
    // Wipes out up to n of the oldest cache slots and advances the
    // circular array.
    //
    private void purgeSlots(final int n) {
        int m = n;
        // only go to the end of the slots
        if (m >= slotCount) m = slotCount;

        // clear the oldest slots, starting at baseSlot
        for (int i = 0; i < m; i++) {

            // percolating base slot
            int nextSlot = (baseSlot + i)%slotCount;
            if (slots[nextSlot] != null) {
               jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[12] + nextSlot + "");
               slots[nextSlot].clear();
               slots[nextSlot] = null;
            }
        }
        // if every slot was flushed, restart from the latest time;
        // otherwise advance baseSlot and startTime by the purged slots.
        if (m >= slotCount) {
           startTime = latestTime - (clockSkewSeconds * 1000);
           baseSlot = 0;
           jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[14] + startTime);
        } else {
           startTime = startTime + (slotMillis * m);
           baseSlot = (baseSlot + m)%slotCount;
           jgssDebug.out(Debug.OPTS_CAT_CONTEXT, messages[13] + baseSlot +
                         messages[15] + startTime);
        }
    }

    //
    // Access methods for replay cache cleaner
    //
    static Debug getDebug() {
        return jgssDebug;
    }

    static Hashtable getCaches() {
        return caches;
    }

    static HashMap [] getSlots(ReplayCache rc) {
        return rc.slots;
    }

    // decoding of the obfuscated strings
    private static char[] xorChars(String enc) {
        char [] c = enc.toCharArray();
        int a = c.length;
        if (a < 2) {
          if (a != 0) {
            c[0] ^= 'z';
          }
        }
        return c;
    }

    private static String xorToString(char [] c) {
        int i = c.length;
        for (int j = 0; j < i; j++) {
            switch (j%5) {
            case 0:
                c[j] ^= '$';
                break;
            case 1:
                c[j] ^= '/';
                break;
            case 2:
                c[j] ^= '}';
                break;
            case 3:
                c[j] ^= ' ';
                break;
            default:
                c[j] ^= 'z';
            }
        }
        return new String(c).intern();
    }
}
