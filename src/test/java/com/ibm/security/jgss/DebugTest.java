/*
 * Tests of Debug: set and unset switch categories, and out prints text or a hex dump on System.out
 * only for a category that is on. printed swaps System.out for a buffer around one call, so each
 * assertion sees that call's output alone.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    // what the action prints on System.out
    private static String printed(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing call doesn't leave later tests writing into this
            // buffer.
            System.setOut(saved);
        }
        return buffer.toString();
    }

    @Test
    void printsTextAndHexDumpOnlyForCategoriesThatAreSet() {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_CAT_WRAP);

        assertEquals("wrapped" + System.lineSeparator(),
                     printed(() -> debug.out(Debug.OPTS_CAT_WRAP, "wrapped")));
        String dump = printed(() -> debug.out(Debug.OPTS_CAT_WRAP, new byte[] { (byte) 0xCA, (byte) 0xFE }));
        // The dump shows each byte as an upper-case hex pair, with a space between them.
        assertTrue(dump.contains("CA FE"), dump);

        debug.unset(Debug.OPTS_CAT_WRAP);
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_WRAP, "wrapped")));
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 1 })));
    }

    @Test
    void allAndOffSwitchEveryCategoryAndAreNoOutputCategories() {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_ALL);
        // Assumes the categories from APPLICATION to QOP are consecutive ints.
        for (int category = Debug.OPTS_CAT_APPLICATION; category <= Debug.OPTS_CAT_QOP; category++)
            assertTrue(debug.on(category), "category " + category);
        assertEquals("", printed(() -> debug.out(Debug.OPTS_ALL, "text")));
        assertEquals("", printed(() -> debug.out(Debug.OPTS_OFF, new byte[] { 1 })));

        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());

        debug.set(Debug.OPTS_CAT_MIC);
        debug.set(Debug.OPTS_CAT_QOP);
        // OPTS_OFF clears MIC and QOP set just before, so on() with no argument is false.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }

    @Test
    void nullBytesPrintTheNullLineNotADump() {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_CAT_MARSHAL);
        // A null array prints a bare line separator.
        assertEquals(System.lineSeparator(), printed(() -> debug.out(Debug.OPTS_CAT_MARSHAL, (byte[]) null)));
    }
}
