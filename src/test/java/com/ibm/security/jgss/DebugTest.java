/*
 * Checks the jgss tracer by catching System.out in a buffer before each test and putting the
 * stream back after, so each test reads only its own trace. The tests show which category prints
 * by default, how set and unset change the categories, and how a byte array is dumped.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebugTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream saved;

    @BeforeEach
    void captureOut() {
        saved = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreOut() {
        System.setOut(saved);
    }

    @Test
    void aSetCategoryTracesItsLineAndHexDumpAnUnsetOneNothing() {
        Debug debug = new Debug(); // no debug property: the application category only
        debug.out(Debug.OPTS_CAT_CONTEXT, "context line");
        debug.out(Debug.OPTS_CAT_APPLICATION, "application line");
        debug.set(Debug.OPTS_CAT_WRAP);
        debug.out(Debug.OPTS_CAT_WRAP, new byte[] {0x41, 0x00});
        debug.unset(Debug.OPTS_CAT_APPLICATION);
        debug.out(Debug.OPTS_CAT_APPLICATION, "unset line");

        // Splits on any line break, so the platform's separator does not matter.
        String[] lines = out.toString().split("\\R");
        assertEquals(2, lines.length, out.toString());
        assertEquals("application line", lines[0]);
        // The byte array comes out as a hex dump: offset, two hex bytes, padding, then 'A' and '.'
        // for the zero byte.
        assertTrue(lines[1].matches("0000: 41 00 +A\\."), lines[1]);
    }

    @Test
    void allTracesEveryCategoryAndOffOrUnsetAllStopsThem() {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_ALL);
        debug.out(Debug.OPTS_CAT_MIC, "mic");
        // OPTS_ALL is a setting, not a category, so nothing prints for it.
        debug.out(Debug.OPTS_ALL, "not a category");
        debug.set(Debug.OPTS_OFF);
        debug.out(Debug.OPTS_CAT_MIC, "after off");
        debug.set(Debug.OPTS_ALL);
        // Unsetting all clears even the application category that is on by default.
        debug.unset(Debug.OPTS_ALL);
        debug.out(Debug.OPTS_CAT_APPLICATION, "after unset all");

        assertEquals("mic", out.toString().trim());
    }
}
