/*
 * Runs real processes and checks the results. A shell command's exit code and its stdout and
 * stderr lines must reach a callback, and a missing program must give a code instead of throwing.
 * The aapt and zipalign tools are reached through links in a folder whose name contains a space.
 * hasEntry opens a zip, looks up one entry by name and closes the file in every case.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecRunnerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exitCodeAndBothStreamsReachTheCallback() {
        final List<String> out = new ArrayList<String>();
        final List<String> err = new ArrayList<String>();
        ExecRunner.IExecuteCallback cb = new ExecRunner.IExecuteCallback() {
            public void onOutput(String str) {
                out.add(str);
            }

            public void onError(String str) {
                err.add(str);
            }
        };
        // Stdout lines go to onOutput and stderr lines to onError, one call per line without the
        // newline, and the exit code 3 is returned.
        int code = ExecRunner.runTimeExec(new String[]{"sh", "-c", "echo 1; echo 2; echo bad >&2; exit 3"}, cb);
        assertEquals(3, code);
        assertEquals(Arrays.asList("1", "2"), out);
        assertEquals(Arrays.asList("bad"), err);

        // The boolean form also returns the process exit code.
        assertEquals(0, ExecRunner.runTimeExec(new String[]{"sh", "-c", "echo printed"}, true));
        // A program that cannot be started gives -9 in both forms.
        assertEquals(-9, ExecRunner.runTimeExec(new String[]{"no-such-program-here"}, cb));
        assertEquals(-9, ExecRunner.runTimeExec(new String[]{"no-such-program-here"}, false));
    }

    private static boolean hasEntry(File zip, String name) throws Exception {
        ZipFile zf = new ZipFile(zip);
        try {
            return null != zf.getEntry(name);
        } finally {
            zf.close();
        }
    }

    @Test
    public void apkToolsReachedThroughAFolderWithASpace() throws Exception {
        File sdk = tmp.newFolder("android sdk");
        // Links to the tools in /usr/bin so the tool path itself contains the space; this test
        // needs both tools installed there.
        String aapt = Files.createSymbolicLink(Paths.get(sdk.getPath(), "aapt"), Paths.get("/usr/bin/aapt")).toString();
        String zipalign = Files.createSymbolicLink(Paths.get(sdk.getPath(), "zipalign"),
                Paths.get("/usr/bin/zipalign")).toString();

        File a = tmp.newFile("a.txt");
        File b = tmp.newFile("b.txt");
        Files.write(a.toPath(), "first".getBytes());
        Files.write(b.toPath(), "second".getBytes());
        File apk = new File(tmp.getRoot(), "app.apk");
        // The starting apk is a plain zip with the single entry base.txt.
        assertTrue(ZipUtils.zip(new File[]{tmp.newFile("base.txt")}, apk));

        // aapt names each entry by the path it is given
        assertEquals(0, ExecRunner.aaptAddFileToApk(aapt, apk.getPath(), a.getPath(), b.getPath()));
        assertTrue(hasEntry(apk, a.getPath()));
        assertTrue(hasEntry(apk, b.getPath()));

        // Removing by the same path deletes only that entry, and base.txt stays.
        assertEquals(0, ExecRunner.aaptRemoveFileFromApk(aapt, apk.getPath(), a.getPath()));
        assertFalse(hasEntry(apk, a.getPath()));
        assertTrue(hasEntry(apk, "base.txt"));

        File aligned = new File(tmp.getRoot(), "aligned.apk");
        // zipalign writes a new file that keeps the entries, checked here through b.
        assertEquals(0, ExecRunner.zipAlignApk(zipalign, apk.getPath(), aligned.getPath()));
        assertTrue(hasEntry(aligned, b.getPath()));
    }
}
