/*
 * Tests ZipUtils zipping and unzipping against a small tree built fresh before each test: top.txt
 * and sub/deep/leaf.txt under src, zipped into tree.zip. The cases cover full extraction, filtered
 * and targeted extraction that keeps entry folders, archives built from a flat file list, refusal
 * of entries that climb out of the target folder, and the command-driven zip and 7z paths, which
 * need those programs installed. zipOf is shared with ZipExtracterTest to build archives with
 * arbitrary entry names.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File src;
    private String zip;

    /** Writes an archive whose entries are the given names, each holding its own name as text. */
    static File zipOf(File zip, String... names) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : names) {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(name.getBytes());
        }
        // Closing writes the archive's central directory; without it the file could not be read
        // back as a zip.
        zos.close();
        return zip;
    }

    private static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    private File write(String name, String text) throws IOException {
        File f = new File(src, name);
        // Creating the parent folders first lets nested names such as sub/deep/leaf.txt be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Before
    public void tree() throws Exception {
        src = tmp.newFolder("src");
        write("top.txt", "top");
        write("sub/deep/leaf.txt", "leaf");
        zip = tmp.getRoot() + "/tree.zip";
        // Since this runs before every test, each test gets its own tree and archive in a fresh
        // temporary folder.
        assertTrue(ZipUtils.zip(src.getPath(), zip));
    }

    @Test
    public void zipFolderAndExtractItBack() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // Extraction recreates the folder structure below the output path.
        assertTrue(ZipUtils.unZip(zip, out.getPath()));
        assertEquals("top", text(new File(out, "top.txt")));
        assertEquals("leaf", text(new File(out, "sub/deep/leaf.txt")));

        // the filter list matches whole names, ignoring case
        File some = new File(tmp.getRoot(), "some");
        ZipUtils.unzip(zip, some.getPath(), Collections.singletonList("SUB/deep/LEAF.TXT"));
        assertEquals("leaf", text(new File(some, "sub/deep/leaf.txt")));
        assertFalse(new File(some, "top.txt").exists());

        File f = new File(tmp.getRoot(), "stream.txt");
        // The two-byte buffer is the copy buffer; the one-byte stream fits in a single read.
        assertTrue(ZipUtils.unzipStreamToFile(new ByteArrayInputStream("s".getBytes()), f, new byte[2]));
        assertEquals("s", text(f));
        // A missing archive makes unZip return false.
        assertFalse(ZipUtils.unZip(tmp.getRoot() + "/none.zip", out.getPath()));
    }

    @Test
    public void singleAndSeveralTargetsWithTheirFolders() throws Exception {
        File out = new File(tmp.getRoot(), "one");
        // A single target is written under its full entry path inside the output folder, and a
        // missing one returns false.
        assertTrue(ZipUtils.unzipFile(zip, "sub/deep/leaf.txt", out));
        assertEquals("leaf", text(new File(out, "sub/deep/leaf.txt")));
        assertFalse(ZipUtils.unzipFile(zip, "missing.txt", out));

        out = new File(tmp.getRoot(), "many");
        String[] targets = {"top.txt", "missing.txt", "sub/deep/leaf.txt"};
        // The call still returns true although one of the three targets is absent, and both
        // present ones are extracted.
        assertTrue(ZipUtils.unzipFiles(zip, targets, out));
        assertEquals("top", text(new File(out, "top.txt")));
        assertEquals("leaf", text(new File(out, "sub/deep/leaf.txt")));
    }

    @Test
    public void fileListLandsAtTheTopLevel() throws Exception {
        // A relative file in the working directory, made unique with nanoTime and removed in
        // finally, shows that entries are named by file name alone.
        File relative = new File("zip-relative-" + System.nanoTime() + ".txt");
        Files.write(relative.toPath(), "rel".getBytes());
        File list = new File(tmp.getRoot(), "list.zip");
        try {
            assertTrue(ZipUtils.zip(new File[]{relative, new File(src, "sub/deep/leaf.txt")}, list));
        } finally {
            relative.delete();
        }
        ZipFile zf = new ZipFile(list);
        // The entries follow the array order, both at the top level with no folder part.
        assertEquals(Arrays.asList(relative.getName(), "leaf.txt"), Arrays.asList(
                zf.stream().map(ZipEntry::getName).toArray()));
        zf.close();
        // two sources with one entry name make no archive that claims success
        assertFalse(ZipUtils.zip(new File[]{write("a/x.txt", "1"), write("b/x.txt", "2")}, list));
    }

    @Test
    public void entriesThatLeaveTheTargetAreRefused() throws Exception {
        String evil = zipOf(tmp.newFile("evil.zip"), "ok.txt", "../evil.txt").getPath();
        File out = tmp.newFolder("out");
        File escaped = new File(tmp.getRoot(), "evil.txt");

        // The escaping entry makes unZip, unzipFile and unzipFiles return false, while ok.txt is
        // still extracted.
        assertFalse(ZipUtils.unZip(evil, out.getPath()));
        assertFalse(ZipUtils.unzipFile(evil, "../evil.txt", out));
        assertFalse(ZipUtils.unzipFiles(evil, new String[]{"../evil.txt"}, out));
        try {
            // The filtered unzip reports the same case by throwing IOException instead.
            ZipUtils.unzip(evil, out.getPath(), Collections.singletonList("../evil.txt"));
            fail();
        } catch (IOException expected) {
        }
        assertFalse(escaped.exists());
        assertTrue(new File(out, "ok.txt").exists());
    }

    @Test
    public void zipAnd7zByCommand() throws Exception {
        String cmdZip = tmp.getRoot() + "/cmd.zip";
        // The archive is made by running a command on the source folder rather than in Java.
        assertTrue(ZipUtils.zipByCmd(cmdZip, src.getPath()));

        File out = tmp.newFolder("x7");
        File stale = new File(out, "stale.txt");
        assertTrue(stale.createNewFile());
        assertTrue(ZipUtils.un7zByCmd("7z", cmdZip, out.getPath()));
        assertEquals("top", text(new File(out, "top.txt")));
        assertEquals("leaf", text(new File(out, "sub/deep/leaf.txt")));
        // the output folder is emptied first
        assertFalse(stale.exists());
        // A missing archive makes un7zByCmd return false.
        assertFalse(ZipUtils.un7zByCmd("7z", tmp.getRoot() + "/none.zip", tmp.getRoot() + "/x8"));
    }
}
