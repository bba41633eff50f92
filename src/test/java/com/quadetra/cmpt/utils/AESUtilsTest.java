/*
 * Checks the AES helpers through round trips: raw bytes and a sub-range, Base64 text in both
 * argument orders, and file-to-file encryption by path or by File. Failures are expected as null
 * or false rather than exceptions: a wrong key, bad Base64, a missing input file, or a key file in
 * a folder that does not exist. Key generation from a seed must give 16 bytes and the same key for
 * the same seed.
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AESUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] key = "0123456789abcdef".getBytes();
    private final byte[] text = "attack at dawn, then tea".getBytes();

    @Test
    public void encryptDecryptBytes() {
        byte[] enc = AESUtils.encrypt(key, text);
        assertFalse(Arrays.equals(text, enc));
        assertArrayEquals(text, AESUtils.decrypt(key, enc));

        // Offset 7 and length 4 select "at d" from the text, and decrypting the whole result must
        // give back only those four bytes.
        byte[] part = AESUtils.encrypt(key, text, 7, 4);
        assertArrayEquals("at d".getBytes(), AESUtils.decrypt(key, part, 0, part.length));
        // a wrong key fails the padding check
        assertNull(AESUtils.decrypt("fedcba9876543210".getBytes(), enc));
    }

    @Test
    public void base64Text() {
        String b64 = AESUtils.encryptBase64(key, text);
        assertArrayEquals(text, AESUtils.decryptBase64(key, b64.getBytes()));
        // Both orders are exercised: key first with Base64 bytes, or Base64 string first with the
        // key.
        assertArrayEquals(text, AESUtils.decryptBase64(b64, key));
        assertNull(AESUtils.decryptBase64("not base64 !", key));
        assertNull(AESUtils.decryptBase64(key, "%%%".getBytes()));
    }

    @Test
    public void files() throws Exception {
        File in = tmp.newFile("in.bin");
        byte[] data = new byte[10000];
        new java.util.Random(1).nextBytes(data);
        Files.write(in.toPath(), data);
        File enc = new File(tmp.getRoot(), "enc.bin");
        File dec = new File(tmp.getRoot(), "dec.bin");

        assertTrue(AESUtils.encryptFile(key, in.getPath(), enc.getPath()));
        assertTrue(AESUtils.decryptFile(key, enc, dec));
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
        assertTrue(AESUtils.encryptFile(key, in, enc));
        assertTrue(AESUtils.decryptFile(key, enc.getPath(), dec.getPath()));
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));

        // A missing input file gives false, not an exception.
        assertFalse(AESUtils.encryptFile(key, new File(tmp.getRoot(), "missing"), enc));
    }

    @Test
    public void keyFromSeed() throws Exception {
        byte[] k = AESUtils.generateKey("seed".getBytes());
        assertEquals(16, k.length);
        assertArrayEquals(k, AESUtils.generateKey("seed".getBytes()));

        File keyFile = new File(tmp.getRoot(), "aes.key");
        assertTrue(AESUtils.generateKeyFile("seed".getBytes(), keyFile.getPath()));
        assertArrayEquals(k, Files.readAllBytes(keyFile.toPath()));
        // The key file's folder does not exist, so writing it must report false.
        assertFalse(AESUtils.generateKeyFile("seed".getBytes(), tmp.getRoot() + "/no/such/dir/aes.key"));
    }
}
