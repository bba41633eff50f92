/*
 * Exercises CipherUtils in several parts. CipherItem objects, built with a key and a flag that is
 * true to encrypt and false to decrypt, are run over arrays, in-place ranges and files. An xor
 * with an int key restores the data when it is applied twice. Two hash families must agree across
 * String, char, byte and file inputs, and numbers are packed little-endian into byte arrays. Test
 * data comes from random(size), which is seeded by the size so each run is repeatable.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CipherUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] key = "a key of any length".getBytes();

    /**
     * Seeding Random with the size makes the same size always give the same bytes.
     */
    static byte[] random(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void cipherItemBytesWithShortTailAndOverOneBuffer() {
        // 8192 + 3 blocks + a 7-byte tail that is only xor-ed
        byte[] data = random(8192 + 48 + 7);
        byte[] enc = new CipherUtils.CipherItem(key, true).cipher(data);
        // Bytes past the first 8192-byte buffer must change too, so the cipher carries on beyond
        // one buffer.
        assertFalse(Arrays.equals(Arrays.copyOfRange(data, 8192, data.length),
                Arrays.copyOfRange(enc, 8192, enc.length)));
        // The 7-byte tail is shorter than a 16-byte block, yet it must still differ from the
        // input.
        assertFalse(Arrays.equals(Arrays.copyOfRange(data, data.length - 7, data.length),
                Arrays.copyOfRange(enc, enc.length - 7, enc.length)));
        assertArrayEquals(data, new CipherUtils.CipherItem(key, false).cipher(enc));

        // in place, on a range of the buffer
        byte[] buf = data.clone();
        CipherUtils.CipherItem item = new CipherUtils.CipherItem(key, true);
        // The arguments are source, offset 100, length 21 and destination; the 21 bytes are one
        // 16-byte block plus a 5-byte tail.
        assertTrue(item.cipher(buf, 100, 21, buf));
        // The 100 bytes before the offset must be untouched.
        assertArrayEquals(Arrays.copyOf(data, 100), Arrays.copyOf(buf, 100));
        assertTrue(new CipherUtils.CipherItem(key, false).cipher(buf, 100, 21, buf));
        assertArrayEquals(data, buf);
    }

    @Test
    public void cipherItemFiles() throws Exception {
        byte[] data = random(3 * 8192 + 5);
        File in = tmp.newFile("in");
        File enc = tmp.newFile("enc");
        File dec = tmp.newFile("dec");
        Files.write(in.toPath(), data);
        assertTrue(new CipherUtils.CipherItem(key, true).cipher(in, enc));
        assertTrue(new CipherUtils.CipherItem(key, false).cipher(enc, dec));
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
        // A missing input file gives false.
        assertFalse(new CipherUtils.CipherItem(key, true).cipher(new File(tmp.getRoot(), "none"), enc));

        // the whole-file form reads at most one 8192-byte buffer
        assertNull(new CipherUtils.CipherItem(key, true).cipher(in));
        // Once the file is cut to 40 bytes, which fits in one buffer, the file form must give the
        // same output as the array form.
        Files.write(in.toPath(), Arrays.copyOf(data, 40));
        assertArrayEquals(new CipherUtils.CipherItem(key, true).cipher(Arrays.copyOf(data, 40)),
                new CipherUtils.CipherItem(key, true).cipher(in));
    }

    @Test
    public void xorDataAndFiles() throws Exception {
        byte[] data = random(4099);
        byte[] buf = data.clone();
        // The whole-array form and the explicit range 0 to length are mixed, so undoing one with
        // the other shows that they agree.
        CipherUtils.xorData(buf, 0x12345678);
        assertFalse(Arrays.equals(data, buf));
        CipherUtils.xorData(buf, 0, buf.length, 0x12345678);
        assertArrayEquals(data, buf);

        File in = tmp.newFile("x");
        Files.write(in.toPath(), data);
        // The output lies in sub, a folder that does not exist yet, and xorFile must still
        // succeed.
        File out = new File(tmp.getRoot(), "sub/x.enc");
        File back = new File(tmp.getRoot(), "x.dec");
        assertTrue(CipherUtils.xorFile(in, out, 7));
        assertTrue(CipherUtils.xorFile(out.getPath(), back.getPath(), 7));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        assertFalse(CipherUtils.xorFile(new File(tmp.getRoot(), "none"), out, 7));
    }

    @Test
    public void hashesAgreeAcrossForms() throws Exception {
        String s = "The quick brown fox jumps over the lazy dog";
        File f = tmp.newFile("h");
        Files.write(f.toPath(), s.getBytes());

        // hashForC of the String must equal the byte-array and char-array forms from offset 0 and
        // the file form.
        int c = CipherUtils.hashForC(s);
        assertEquals(c, CipherUtils.hashForC(s.getBytes(), 0));
        assertEquals(c, CipherUtils.hashForC(s.toCharArray(), 0));
        assertEquals(c, CipherUtils.hashForCFile(f));
        // The offset starts hashing at that index and runs to the end, so starting at the index of
        // lazy equals the hash of "lazy dog".
        assertEquals(CipherUtils.hashForC("lazy dog"), CipherUtils.hashForC(s.getBytes(), s.indexOf("lazy")));

        // hashForJ must reproduce String.hashCode, s[0]*31^(n-1) + ... + s[n-1], in all four
        // forms; the byte forms match only because this text is ASCII, so each byte equals its
        // char.
        assertEquals(s.hashCode(), CipherUtils.hashForJ(s));
        assertEquals(s.hashCode(), CipherUtils.hashForJ(s.toCharArray(), 0));
        assertEquals(s.hashCode(), CipherUtils.hashForJ(s.getBytes(), 0));
        assertEquals(s.hashCode(), CipherUtils.hashForJFile(f));
        // A missing file hashes to 0 instead of throwing.
        assertEquals(0, CipherUtils.hashForJFile(new File(tmp.getRoot(), "none")));
    }

    @Test
    public void littleEndianPacking() {
        byte[] b = new byte[9];
        CipherUtils.int2bytes(b, 1, 0x12345678);
        // Little-endian order puts the lowest byte 0x78 first, at offset 1, and the bytes around
        // the four written stay 0.
        assertArrayEquals(new byte[]{0, 0x78, 0x56, 0x34, 0x12, 0, 0, 0, 0}, b);
        assertEquals(0x12345678, CipherUtils.bytes2int(b, 1));
        CipherUtils.int2bytes(b, 0, -2);
        // -2 round-trips, so the sign survives reading back.
        assertEquals(-2, CipherUtils.bytes2int(b, 0));

        CipherUtils.short2bytes(b, 0, (short) 0x8001);
        // 0x8001 is stored as 01 then 80, and reading it back gives the same negative short.
        assertArrayEquals(new byte[]{1, (byte) 0x80}, Arrays.copyOf(b, 2));
        assertEquals((short) 0x8001, CipherUtils.bytes2short(b, 0));

        CipherUtils.long2bytes(b, 1, 0x8877665544332211L);
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88},
                Arrays.copyOfRange(b, 1, 9));
        assertEquals(0x8877665544332211L, CipherUtils.bytes2long(b, 1));

        CipherUtils.byte2bytes(b, 0, (byte) -5);
        assertEquals((byte) -5, CipherUtils.bytes2byte(b, 0));
    }
}
