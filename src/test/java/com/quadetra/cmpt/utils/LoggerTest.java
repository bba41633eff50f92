/*
 * Tests the static Logger, whose level, output stream and channel interface are shared by every
 * test, so setup order matters. The first initWithPath creates a log file in the class folder, and
 * the tests expect later init calls to leave that stream in place. Each test installs the
 * recording ILoggerInterface it needs, and @After clears it. @AfterClass sets the DEVELOP level on
 * System.err.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File logFile;

    private final List<String> got = new ArrayList<String>();

    /**
     * Records each call as its level letter, tag and message, so a test can compare the exact
     * sequence of calls.
     */
    private final Logger.ILoggerInterface channels = new Logger.ILoggerInterface() {
        public void d(String tag, String message) {
            got.add("d " + tag + " " + message);
        }

        public void i(String tag, String message) {
            got.add("i " + tag + " " + message);
        }

        public void w(String tag, String message) {
            got.add("w " + tag + " " + message);
        }

        public void e(String tag, String message) {
            got.add("e " + tag + " " + message);
        }

        public void e(String tag, Throwable error) {
            got.add("e " + tag + " " + error.getMessage());
        }
    };

    @BeforeClass
    public static void firstStream() {
        // no other code calls init, so this path's file is the first stream, and it stays
        Logger.initWithPath(Logger.ALL, tmp.getRoot().getPath());
        // The folder is empty before the call, so its only file is the one the logger created.
        logFile = tmp.getRoot().listFiles()[0];
    }

    @AfterClass
    public static void restoreLevel() {
        Logger.initWithSysErr(Logger.DEVELOP);
    }

    @After
    public void dropChannels() {
        // Clearing the channels keeps one test's recorder from receiving another test's lines.
        Logger.setLogger(null);
    }

    private static String logText() throws Exception {
        return new String(Files.readAllBytes(logFile.toPath()));
    }

    @Test
    public void streamGetsFormattedLinesAndIsNotReplaced() throws Exception {
        assertTrue(logFile.getName().endsWith(".log"));
        Logger.w("TAG", "one", "two");
        // A file line holds a tab, the level letter, the tag, then the messages joined by spaces.
        assertTrue(logText().contains("\tW TAG one two"));

        File second = new File(tmp.getRoot(), "second.log");
        Logger.initWithFile(Logger.ALL, second.getPath());
        Logger.e("TAG", "three");
        Logger.e(new Exception("boom"));
        assertTrue(logText().contains("\tE TAG three"));
        // Logging an exception writes its message followed by a newline.
        assertTrue(logText().contains("boom\n"));
        // second.log receives nothing, since writes still go to the first stream.
        assertEquals(0, second.length());
    }

    @Test
    public void levelFiltersAndChannels() {
        Logger.setLogger(channels);
        // RELEASE lets only warnings and errors through.
        Logger.initWithSysOut(Logger.RELEASE);
        assertFalse(Logger.isDebug());
        assertFalse(Logger.isInfo());
        assertTrue(Logger.isWarn());
        assertTrue(Logger.isError());
        Logger.trace("T", "t");
        Logger.d("T", "d");
        Logger.i("T", "i");
        Logger.w("T", "w");
        Logger.e("T", "e1", "e2");
        // Messages given as several strings reach a channel joined by newlines, unlike file lines,
        // which join them with spaces; trace, d and i are dropped.
        assertEquals(Arrays.asList("w T w", "e T e1\ne2"), got);

        got.clear();
        Logger.initWithSysOut(Logger.DEVELOP);
        Logger.trace("T", "t");
        Logger.d("T", "d");
        Logger.i("T", "i");
        // DEVELOP adds debug and info but still drops trace.
        assertEquals(Arrays.asList("d T d", "i T i"), got);

        got.clear();
        Logger.initWithSysOut(Logger.ALL);
        Logger.traceEnter("T", "f");
        Logger.traceLeave("T", "f");
        // traceEnter and traceLeave go to the info channel, with >>> or <<< on a second line.
        assertEquals(Arrays.asList("i T f\n>>>", "i T f\n<<<"), got);

        // exceptions pass whatever the level
        got.clear();
        Logger.initWithSysOut(Logger.NONE);
        Logger.e("T", "dropped");
        Logger.e(new Exception("kept"));
        // At NONE a tagged error is dropped, but the exception form still reaches e with an empty
        // tag, which leaves two spaces.
        assertEquals(Arrays.asList("e  kept"), got);
        Logger.initWithSysOut(Logger.ALL);
    }

    @Test
    public void assertsThrowOnlyWithTheAssertBit() {
        Logger.initWithSysOut(Logger.DEVELOP);
        Logger.assertTrue(true);
        Logger.assertEquals("a", "a");
        Logger.assertEquals(3L, 3L);
        try {
            // In DEVELOP a failed assert throws AssertionError, for both the int and the boolean
            // overloads.
            Logger.assertEquals(1, 2);
            fail();
        } catch (AssertionError expected) {
        }
        try {
            Logger.assertEquals(true, false);
            fail();
        } catch (AssertionError expected) {
        }
        Logger.initWithSysOut(Logger.RELEASE);
        // Under RELEASE failing asserts return quietly, so no AssertionError is expected here.
        Logger.assertTrue(false);
        Logger.assertEquals("a", "b");
        Logger.initWithSysOut(Logger.ALL);
    }

    @Test
    public void stackTracesAndHexDump() {
        String trace = Logger.getStackTrace(new Exception("why"));
        // A trace starts with the message and a newline, followed by frames in the usual
        // Class.method(File:line) form.
        assertTrue(trace.startsWith("why\n"));
        assertTrue(trace.contains("LoggerTest.stackTracesAndHexDump(LoggerTest.java:"));
        assertTrue(Logger.getStackTrace().contains("LoggerTest.stackTracesAndHexDump"));

        Logger.setLogger(channels);
        byte[] data = "xABCDEFGHIJKLMNOPQ".getBytes();
        data[17] = (byte) 0x80;
        // Dumps 17 bytes starting at offset 1. With 16 bytes per row this makes two rows, led by
        // the offsets 00000001 and 00000011 (1 + 16).
        Logger.hexDump(data, 1, 17);
        assertEquals(2, got.size());
        String row1 = got.get(0).substring("d dump ".length());
        String row2 = got.get(1).substring("d dump ".length());
        // Hex digits are lower case with an extra space after the eighth byte, and the text column
        // shows printable bytes as themselves.
        assertTrue(row1.startsWith("00000001: 41 42 43 44 45 46 47 48  49 4a"));
        assertTrue(row1.endsWith("ABCDEFGHIJKLMNOP"));
        assertTrue(row2.startsWith("00000011: 80 "));
        // 0x80 is not printable and shows as a dot.
        assertTrue(row2.endsWith(" ."));
        // The short last row is padded so its text column lines up with that of the full row.
        assertEquals(row1.indexOf('A'), row2.lastIndexOf('.'));
    }
}
