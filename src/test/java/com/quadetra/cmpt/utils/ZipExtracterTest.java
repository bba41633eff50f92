/*
 * Drives ZipExtracter.extract with an observer whose answer to onExtractStart decides each entry:
 * another path renames it, an empty string skips it, null stops the whole run, and the unchanged
 * name keeps it. Every callback is recorded in order in seen, which the assertions compare
 * against. An entry pointing outside the target folder is dropped before the observer is asked.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipExtracterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> seen = new ArrayList<String>();

    private final ZipExtracter.IZipExtracter observer = new ZipExtracter.IZipExtracter() {
        public String onExtractStart(String fileName) {
            seen.add("start " + fileName);
            if (fileName.equals("a.txt")) {
                return "renamed/a2.txt";
            }
            if (fileName.equals("b.txt")) {
                return "";
            }
            // stop.txt yields null, which ends extraction, so after.txt is never started.
            return fileName.equals("stop.txt") ? null : fileName;
        }

        public void onExtractEnd(String fileName, File extractedFile) {
            // The name passed here is the path returned by onExtractStart, so a renamed entry
            // reports its new path.
            seen.add("end " + fileName + " " + extractedFile.getName());
        }

        public void onError(int errId, Throwable throwable) {
            seen.add("error " + errId);
        }
    };

    @Test
    public void observerRenamesSkipsAndStops() throws Exception {
        File zip = ZipUtilsTest.zipOf(tmp.newFile("x.zip"),
                "a.txt", "../up.txt", "b.txt", "d/c.txt", "stop.txt", "after.txt");
        File out = tmp.newFolder("out");

        // A run ended by the observer still returns 0.
        assertEquals(0, ZipExtracter.extract(zip.getPath(), out.getPath(), observer));
        // "../up.txt" never reaches onExtractStart, and the skipped b.txt gets no end event.
        assertEquals(Arrays.asList("start a.txt", "end renamed/a2.txt a2.txt", "start b.txt",
                "start d/c.txt", "end d/c.txt c.txt", "start stop.txt"), seen);
        // zipOf stored each entry's own name as its content, so the renamed file still holds
        // "a.txt".
        assertEquals("a.txt", new String(Files.readAllBytes(new File(out, "renamed/a2.txt").toPath())));
        assertTrue(new File(out, "d/c.txt").exists());
        assertFalse(new File(out, "b.txt").exists());
        assertFalse(new File(out, "after.txt").exists());
        assertFalse(new File(tmp.getRoot(), "up.txt").exists());
    }

    @Test
    public void missingArchiveGivesMinusTen() {
        // A missing archive returns -10 and reports the same id to onError.
        assertEquals(-10, ZipExtracter.extract(tmp.getRoot() + "/none.zip", tmp.getRoot().getPath(), observer));
        assertEquals(Arrays.asList("error -10"), seen);
        try {
            // An empty archive path throws IllegalArgumentException instead of returning an error
            // code.
            ZipExtracter.extract("", "out", observer);
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
    }
}
