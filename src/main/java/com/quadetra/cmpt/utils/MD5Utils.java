/*
 * Hashes bytes, a string or a file with MD5, or bytes with SHA-1, and returns the digest as hex
 * text; md5 alone returns the raw bytes. Any failure is logged and yields null. The file variants
 * stream through an 8 KB buffer instead of loading the whole file.
 */
package com.quadetra.cmpt.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5Utils {

    public static byte[] md5(byte[] input) {
        byte[] btmd5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (null != md) {
                md.update(input);
                btmd5 = md.digest();
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return btmd5;
    }

    public static String md5WithString(String s) {
        // The string is encoded with the platform default charset, so non-ASCII input can hash
        // differently where defaults differ.
        return md5WithByte(s.getBytes());
    }

    public static String md5WithByte(byte[]byts) {
        byte[] btmd5 = md5(byts);
        if (null != btmd5) {
            return TextUtils.bytesToHexString(btmd5);
        }
        return null;
    }

    public static String md5WithFile(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int  numOfBytesRead;
            // The loop ends at end of stream (-1), so the digest covers the whole file.
            while( (numOfBytesRead = in.read(buffer)) > 0){
                md.update(buffer,0,numOfBytesRead);
            }
            return TextUtils.encodeHexString(md.digest());
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            FileUtils.closeQuietly(in);
        }
        return null;
    }

    /**
     * Hashes at most the first maxReadBytes bytes. For 10000, the reads request 8192 and then 1808
     * bytes. A shorter file is hashed whole, and a limit of 0 or less gives the digest of empty
     * input.
     */
    public static String md5WithFile(File file, int maxReadBytes) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            final int sizeBuffer = 8 * 1024;
            byte[] buffer = new byte[sizeBuffer];
            while( maxReadBytes > 0 ){
                final int bytesToRead = (maxReadBytes < sizeBuffer) ? maxReadBytes :sizeBuffer;
                final int numOfBytesRead = in.read(buffer, 0, bytesToRead);
                if ( numOfBytesRead == -1) {
                    break;
                } else if (numOfBytesRead == 0) {
                    continue;
                }
                md.update(buffer,0,numOfBytesRead);
                maxReadBytes -= numOfBytesRead;
            }
            return TextUtils.encodeHexString(md.digest());
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            FileUtils.closeQuietly(in);
        }
        return null;
    }

    public static String sha1(byte[] data, boolean toLowerCase) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            sha1.update(data);
            return TextUtils.encodeHexString(sha1.digest(), toLowerCase);
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

}
