/*
 * Tests Krb5Debug tracing by redirecting System.out and System.err into byte buffers, turning
 * categories on and off, and then checking which lines reached each buffer. Each test starts with
 * every category reset to OFF and ends with the original streams put back, so tests don't depend
 * on run order.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Krb5DebugTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream savedOut;
    private PrintStream savedErr;
    private final Krb5Debug debug = new Krb5Debug();

    @BeforeEach
    void captureOutput() {
        debug.set(Krb5Debug.OFF); // the categories are shared by all Krb5Debugs
        savedOut = System.out;
        savedErr = System.err;
        // Autoflush is on, so each println reaches the buffer at once and the assertions see
        // everything written.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(savedOut);
        System.setErr(savedErr);
    }

    @Test
    void aSetCategoryTracesItsLineAndHexDumpAnUnsetOneNothing() {
        debug.set(Krb5Debug.CRYPTO);
        debug.out(Krb5Debug.KTAB, "keytab line");
        debug.out(Krb5Debug.CRYPTO, "crypto line");
        debug.out(Krb5Debug.CRYPTO, new byte[] {0x41, 0x00});
        debug.unset(Krb5Debug.CRYPTO);
        debug.out(Krb5Debug.CRYPTO, "unset line");

        // \R matches any line break, so the split works with both Windows and Unix line
        // separators.
        String[] lines = out.toString().split("\\R");
        assertEquals(2, lines.length, out.toString());
        assertEquals("crypto line", lines[0]);
        // The dump line shows offset 0000, then the hex bytes 41 and 00, then spaces, then the
        // printable view, where 0x41 shows as A and 0x00 as a dot.
        assertTrue(lines[1].matches("0000: 41 00 +A\\."), lines[1]);
    }

    @Test
    void allTracesEveryCategoryAndOffOrUnsetAllStopsThem() {
        debug.set(Krb5Debug.ALL);
        debug.out(Krb5Debug.TGS, "tgs");
        // The assertion below expects only "tgs", so passing ALL as the category to out must print
        // nothing, even while ALL is set.
        debug.out(Krb5Debug.ALL, "not a category");
        debug.set(Krb5Debug.OFF);
        debug.out(Krb5Debug.TGS, "after off");
        debug.set(Krb5Debug.ALL);
        // Unsetting ALL must clear every category, so the AS line that follows is not printed.
        debug.unset(Krb5Debug.ALL);
        debug.out(Krb5Debug.AS, "after unset all");

        assertEquals("tgs", out.toString().trim());
    }

    @Test
    void exceptionPrintsTheStackTraceEvenWithItsCategoryOff() {
        debug.exception(Krb5Debug.EXCEPTION, new IllegalStateException("traced failure"));
        // KTAB is off here, so this stack trace must not appear; only the EXCEPTION category
        // prints while unset.
        debug.exception(Krb5Debug.KTAB, new IllegalStateException("untraced failure"));

        assertTrue(err.toString().contains("IllegalStateException: traced failure"), err.toString());
        // The frame check shows that the full stack trace is printed, not just the message.
        assertTrue(err.toString().contains("at com.ibm.security.krb5.Krb5DebugTest"), err.toString());
        assertTrue(!err.toString().contains("untraced"), err.toString());
    }
}
