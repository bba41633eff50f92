/*
 * Runs real commands through ShellUtils and checks that standard output and standard error are
 * collected separately, with lines joined by a newline and no trailing newline. A printer callback
 * may claim lines so they stay out of the result, and logger() reports both streams through
 * Logger.e. The tests need a Unix-like system with sh, head and tr on the path.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ShellUtilsTest {

    @Test
    public void outputAndErrorOfRealCommands() {
        ShellUtils.ShellResult r = ShellUtils.execute("echo hello");
        assertEquals("hello", r.getOutput());
        assertFalse(r.hasErrput());

        // The String[] form runs the program directly, so sh -c is what supplies the shell syntax
        // here.
        r = ShellUtils.execute(new String[]{"sh", "-c", "echo a; echo b; echo oops >&2"});
        assertEquals("a\nb", r.getOutput());
        assertEquals("oops", r.getErrput());

        // cd / changes what pwd prints, so executes() runs all its commands in one shell session.
        r = ShellUtils.executes("cd /", "pwd", "echo x >&2");
        assertEquals("/", r.getOutput());
        assertEquals("x", r.getErrput());

        // A program that cannot be started yields null rather than a result holding an error.
        assertNull(ShellUtils.execute(new String[]{"no-such-program-here"}));
    }

    /**
     * 200000 bytes on stderr exceed a usual pipe buffer; if stderr were not drained while stdout
     * is read, the child would block and the timeout would end the test.
     */
    @Test(timeout = 20000)
    public void aFullErrorPipeDoesNotStallTheCommand() {
        ShellUtils.ShellResult r = ShellUtils.execute(
                new String[]{"sh", "-c", "head -c 200000 /dev/zero | tr '\\0' x >&2; echo done"});
        assertEquals("done", r.getOutput());
        assertEquals(200000, r.getErrput().length());
    }

    @Test
    public void printerTakesTheLinesItClaims() {
        final List<String> taken = new ArrayList<String>();
        ShellUtils.ShellResult r = ShellUtils.execute(
                new String[]{"sh", "-c", "echo keep; echo mine; echo err1 >&2; echo err2 >&2"},
                new ShellUtils.IShellPrinter() {
                    public boolean onPrinterOutput(String output) {
                        // Returning true claims the line and keeps it out of the result; the &&
                        // makes sure only a matching line is recorded.
                        return output.equals("mine") && taken.add(output);
                    }

                    public boolean onPrinterError(String err) {
                        return err.equals("err1") && taken.add(err);
                    }
                });
        assertEquals(Arrays.asList("mine", "err1"), taken);
        assertEquals("keep", r.getOutput());
        assertEquals("err2", r.getErrput());
    }

    @Test
    public void loggerWritesBothStreamsAsErrors() {
        final List<String> got = new ArrayList<String>();
        // Only e(tag, message) records anything, so the assertion sees exactly the lines logged as
        // errors.
        Logger.setLogger(new Logger.ILoggerInterface() {
            public void d(String tag, String message) {
            }

            public void i(String tag, String message) {
            }

            public void w(String tag, String message) {
            }

            public void e(String tag, String message) {
                got.add(tag + ":" + message);
            }

            public void e(String tag, Throwable error) {
            }
        });
        try {
            ShellUtils.logger("T", "ls", ShellUtils.execute(new String[]{"sh", "-c", "echo o; echo e >&2"}));
            ShellUtils.logger("T", "none", null);
        } finally {
            // The logger is reset in finally so later tests never write into this list.
            Logger.setLogger(null);
        }
        // For each call the error stream is logged before the output, as "<command> err" or
        // "<command> out" followed by the text; a null result logs "null" for both.
        assertEquals(Arrays.asList("T:ls err\ne", "T:ls out\no", "T:none err\nnull", "T:none out\nnull"), got);
    }
}
