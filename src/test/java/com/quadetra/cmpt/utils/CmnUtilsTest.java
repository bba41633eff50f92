/*
 * Checks CmnUtils emptiness tests for null, strings and collections, and recursive chmod and
 * permission repair on a folder tree, read back as POSIX mode strings. It also covers removal that
 * does not follow links, exact long-to-int narrowing, and the fingerprints unique, uniqueLong and
 * uniqueString, which must agree with one another. A last test compares the OS and CPU checks with
 * the JVM's os.name and os.arch properties.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmnUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the mode as nine letters such as rw-r--r--, which needs a POSIX file system.
     */
    private static String mode(File f) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
    }

    @Test
    public void fileHelpers() throws Exception {
        assertTrue(CmnUtils.isEmpty(null));
        assertTrue(CmnUtils.isEmpty(""));
        assertTrue(CmnUtils.isEmpty(new ArrayList<String>()));
        assertFalse(CmnUtils.isEmpty(Collections.singletonList("x")));
        // An empty int array does not count as empty, unlike an empty list.
        assertFalse(CmnUtils.isEmpty(new int[0]));

        File dir = tmp.newFolder("tree");
        File f = new File(dir, "sub/f.sh");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "echo".getBytes());
        // The mode is written like a chmod octal mode, so 600 gives rw-------, and it reaches the
        // nested file through the tree.
        assertTrue(CmnUtils.chmod(600, dir.getPath()));
        assertEquals("rw-------", mode(f));
        // Permission repair sets the nested file to rwxr-xr-x whatever it was before.
        CmnUtils.ensureFilePermissions(dir.getPath());
        assertEquals("rwxr-xr-x", mode(f));
        assertTrue(CmnUtils.chmod(700, f.getPath()));
        assertEquals("rwx------", mode(f));

        // a link in the tree is removed, not the folder it points to
        File outside = tmp.newFolder("outside");
        File kept = new File(outside, "kept.txt");
        assertTrue(kept.createNewFile());
        Files.createSymbolicLink(new File(dir, "link").toPath(), outside.toPath());
        assertTrue(CmnUtils.safeRemove(dir));
        assertFalse(dir.exists());
        assertTrue(kept.exists());

        // Integer.MIN_VALUE passes unchanged, and MAX_VALUE + 1 must throw ArithmeticException.
        assertEquals(Integer.MIN_VALUE, CmnUtils.toIntExact(Integer.MIN_VALUE));
        try {
            CmnUtils.toIntExact(Integer.MAX_VALUE + 1L);
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void fingerprintPacking() {
        // first: 'a' << 4 + 'b'; second: 'a' | 'b'<<6 | 'b'<<12 | 2<<20
        int second = 'a' | 'b' << 6 | 'b' << 12 | 2 << 20;
        // In "ab", 'a' is 97 and 'b' is 98. So first is 97*16 + 98 = 1650 = 0x672, and second is
        // 97 + 98*64 + 98*4096 + 2*2^20 = 0x2638e1. uniqueLong puts first in the upper 32 bits,
        // and uniqueString prints the long as 16 hex digits.
        CmnUtils.PairItem p = CmnUtils.unique("ab");
        assertEquals(('a' << 4) + 'b', p.first.intValue());
        assertEquals(second, p.second.intValue());
        assertEquals((0x672L << 32) | second, CmnUtils.uniqueLong("ab"));
        assertEquals("00000672002638e1", CmnUtils.uniqueString("ab"));
        // Empty text gives null from unique, and null text gives 0 from uniqueLong.
        assertNull(CmnUtils.unique(""));
        assertEquals(0, CmnUtils.uniqueLong(null));
    }

    @Test
    public void fingerprintsKeepBothHalvesForNonAsciiText() throws Exception {
        String text = "中文字";
        byte[] b = text.getBytes("UTF-8");
        // The fingerprint uses the UTF-8 bytes, 9 for these three characters; here second takes
        // bytes 0, 4 and 8, each masked with 0xFF so it stays positive, with the byte count 9 from
        // bit 20 up.
        int second = (b[0] & 0xFF) | (b[4] & 0xFF) << 6 | (b[8] & 0xFF) << 12 | 9 << 20;
        CmnUtils.PairItem p = CmnUtils.unique(text);
        assertEquals(second, p.second.intValue());
        assertEquals(9, p.second >>> 20);

        // The long's upper 32 bits must equal first and its lower 32 bits must equal second.
        long v = CmnUtils.uniqueLong(text);
        assertEquals(p.first.intValue(), (int) (v >>> 32));
        assertEquals(second, (int) v);
        // two halves of 8 hex digits each read back as the long
        assertEquals(v, Long.parseUnsignedLong(CmnUtils.uniqueString(text), 16));
    }

    @Test
    public void hostMatchesOsNameAndArch() {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        assertEquals(os.startsWith("win"), CmnUtils.isOsWindows());
        assertEquals(os.startsWith("mac"), CmnUtils.isOsMac());
        assertEquals(arch.startsWith("arm") || arch.startsWith("aarch"), CmnUtils.isArmCPU());
        assertEquals(arch.contains("64"), CmnUtils.isOS64());
        // these machines are x86_64 (amd64) or arm64 (aarch64)
        assertTrue(CmnUtils.isOS64());
        // On these hosts only aarch64 counts as ARM.
        assertEquals(arch.equals("aarch64"), CmnUtils.isArmCPU());
    }
}
