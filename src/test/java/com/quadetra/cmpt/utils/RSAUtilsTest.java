/*
 * Exercises RSAUtils key creation, block-wise encryption and decryption in both key directions,
 * file encryption and signing. One 2048-bit and one 1024-bit key pair are made once before all
 * tests and kept as encoded bytes in static fields that every test reuses. Each encrypt or decrypt
 * call passes true together with a public key and false together with a private one. Failures are
 * expected to come back as null or false rather than as exceptions.
 */
package com.quadetra.cmpt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSAUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled once by keys(); the default createKeys() pair is expected to give 256-byte output
     * blocks, the size a 2048-bit modulus yields.
     */
    private static byte[] priv2048, pub2048, priv1024, pub1024;

    @BeforeClass
    public static void keys() {
        // The first element of the pair is the private key and the second the public one, as
        // keyPairs() asserts.
        Pair<Key, Key> p = RSAUtils.createKeys();
        priv2048 = p.first.getEncoded();
        pub2048 = p.second.getEncoded();
        p = RSAUtils.createKeys(1024);
        priv1024 = p.first.getEncoded();
        pub1024 = p.second.getEncoded();
    }

    @Test
    public void keyPairs() {
        Pair<Key, Key> p = RSAUtils.createKeys(1024);
        assertTrue(p.first instanceof PrivateKey);
        assertTrue(p.second instanceof PublicKey);
        assertArrayEquals(p.second.getEncoded(),
                Base64.getDecoder().decode(RSAUtils.getBase64KeyString(p.second)));
        // A negative size returns null instead of throwing.
        assertNull(RSAUtils.createKeys(-1));
    }

    @Test
    public void encryptDecryptOverSeveralBlocks() {
        byte[] data = CipherUtilsTest.random(600);
        byte[] enc = RSAUtils.encrypt(data, pub2048, true);
        // Output is a whole number of modulus-sized blocks, so 600 input bytes come out as three
        // 256-byte blocks.
        assertEquals(3 * 256, enc.length);
        assertArrayEquals(data, RSAUtils.decrypt(enc, priv2048, false));

        // The offset and length overload encrypts only bytes 100 to 399, here with the private
        // key, so the public key must recover exactly that slice.
        enc = RSAUtils.encrypt(data, 100, 300, priv2048, false);
        byte[] dec = RSAUtils.decrypt(enc, 0, enc.length, pub2048, true);
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 100, 400), dec);

        // the wrong key, and bytes that are no key
        assertNull(RSAUtils.decrypt(RSAUtils.encrypt(data, pub2048, true), priv1024, false));
        // Three bytes that are no encoded key also give null, not an exception.
        assertNull(RSAUtils.encrypt(data, new byte[]{1, 2, 3}, true));
    }

    @Test
    public void blocksFollowTheKeySize() throws Exception {
        byte[] data = CipherUtilsTest.random(200);
        byte[] enc = RSAUtils.encrypt(data, pub1024, true);
        // With the 1024-bit key, blocks shrink to 128 bytes and 200 input bytes take two of them.
        assertEquals(2 * 128, enc.length);
        assertArrayEquals(data, RSAUtils.decrypt(enc, priv1024, false));

        File in = tmp.newFile("in");
        File enc1 = new File(tmp.getRoot(), "enc");
        File dec = new File(tmp.getRoot(), "dec");
        Files.write(in.toPath(), data);
        // The File overloads must honour the same key direction as the byte-array ones.
        assertTrue(RSAUtils.encryptFile(in, enc1, priv1024, false));
        assertTrue(RSAUtils.decryptFile(enc1, dec, pub1024, true));
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));

        // a size with no constant of its own: 64-byte blocks
        Pair<Key, Key> p = RSAUtils.createKeys(512);
        enc = RSAUtils.encrypt(data, p.second.getEncoded(), true);
        // 200 bytes come out as four 64-byte blocks.
        assertEquals(4 * 64, enc.length);
        assertArrayEquals(data, RSAUtils.decrypt(enc, p.first.getEncoded(), false));
        assertTrue(RSAUtils.encryptFile(in, enc1, p.second.getEncoded(), true));
        assertTrue(RSAUtils.decryptFile(enc1, dec, p.first.getEncoded(), false));
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
    }

    @Test
    public void files() throws Exception {
        byte[] data = CipherUtilsTest.random(1000);
        File in = tmp.newFile("in");
        String enc = tmp.getRoot() + "/enc";
        String dec = tmp.getRoot() + "/dec";
        Files.write(in.toPath(), data);
        assertTrue(RSAUtils.encryptFile(in.getPath(), enc, pub2048, true));
        // 1000 input bytes are written to disk as five 256-byte blocks.
        assertEquals(5 * 256, new File(enc).length());
        assertTrue(RSAUtils.decryptFile(enc, dec, priv2048, false));
        assertArrayEquals(data, Files.readAllBytes(new File(dec).toPath()));
        // A missing input file makes encryptFile return false.
        assertFalse(RSAUtils.encryptFile(tmp.getRoot() + "/none", enc, pub2048, true));
    }

    @Test
    public void signAndVerify() {
        byte[] data = "signed text".getBytes();
        byte[] sign = RSAUtils.sign(data, priv2048);
        assertTrue(RSAUtils.verify(data, pub2048, sign));
        // Changing a single character, or verifying with a key from another pair, must fail
        // verification.
        assertFalse(RSAUtils.verify("signed texT".getBytes(), pub2048, sign));
        assertFalse(RSAUtils.verify(data, pub1024, sign));
    }
}
