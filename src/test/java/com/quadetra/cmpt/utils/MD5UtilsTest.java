/*
 * Compares MD5 and SHA-1 digests of "abc" from string, byte and file inputs against known hex
 * values. It also checks that the prefix form of the file digest hashes only the first n bytes.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MD5UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

    @Test
    public void digestsOfAbc() throws Exception {
        assertEquals(MD5_ABC, MD5Utils.md5WithString("abc"));
        assertEquals(MD5_ABC, MD5Utils.md5WithByte("abc".getBytes()));
        // The raw digest is 16 bytes, while the other forms return it as 32 lower-case hex digits.
        assertEquals(16, MD5Utils.md5("abc".getBytes()).length);

        File f = tmp.newFile("abc");
        Files.write(f.toPath(), "abc".getBytes());
        assertEquals(MD5_ABC, MD5Utils.md5WithFile(f));
        // A missing file gives null.
        assertNull(MD5Utils.md5WithFile(new File(tmp.getRoot(), "none")));

        // The flag picks lower case when true and upper case when false.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MD5Utils.sha1("abc".getBytes(), true));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", MD5Utils.sha1("abc".getBytes(), false));
    }

    @Test
    public void prefixFormHashesOnlyTheFirstBytes() throws Exception {
        File f = tmp.newFile("long");
        byte[] data = new byte[20000];
        data[0] = 'a';
        data[1] = 'b';
        data[2] = 'c';
        Files.write(f.toPath(), data);
        // With a limit of 3 the zero bytes after "abc" are not hashed.
        assertEquals(MD5_ABC, MD5Utils.md5WithFile(f, 3));
        // more than one buffer, and more than the file holds
        assertEquals(MD5Utils.md5WithFile(f), MD5Utils.md5WithFile(f, 50000));
        // A limit of 0 hashes nothing and matches the digest of the empty string.
        assertEquals(MD5Utils.md5WithString(""), MD5Utils.md5WithFile(f, 0));
    }
}
