/*
 * Provides length-preserving transforms for byte arrays and files. A CipherItem holds an
 * AES/CBC/NoPadding cipher built from a key stretched or cut to 32 bytes, plus an integer hash of
 * the raw key that is XORed over any trailing bytes too short to fill a 16-byte block. Static
 * helpers apply a repeating 32-bit XOR key to buffers and files, compute two styles of rolling
 * integer hash over arrays, strings and files, and pack or unpack primitives in little-endian byte
 * order. The XOR routines rely on those little-endian helpers. The file routines log caught
 * exceptions and report failure as false, null or 0.
 */
package com.quadetra.cmpt.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {
	/**
	 * Whether this item encrypts or decrypts is fixed at construction, along with its key hash and
	 * cipher. If cipher creation fails, mCipher stays null and every later call fails, returning
	 * false or null.
	 */
	public static class CipherItem {
		// key的hash值
		private final int mKeyHash;
		// 函数块
		private final Cipher mCipher;

		/**
		 * 创建"AES/CBC/NoPadding"Cipher
		 * 
		 * @param pwd
		 *            key
		 * @param encrypt
		 *            true = 加密/false = 解密
		 */
		public CipherItem(byte[] pwd, boolean encrypt) {
			// The hash is taken from the raw key before formatKeys pads or cuts it, so two keys
			// that format to the same 32 bytes can still XOR their tails differently.
			mKeyHash = CipherUtils.hashForC(pwd, 0);
			mCipher = createCipher(encrypt, pwd);
		}

		/**
		 * 创建"AES/CBC/NoPadding"Cipher
		 * 
		 * @param encrypt
		 *            true = 加密/false = 解密
		 * @param pwd
		 *            key
		 * @return Cipher, 失败时为null
		 */
		private Cipher createCipher(boolean encrypt, byte[] pwd) {
			try {
				pwd = formatKeys(pwd);
				if (null == pwd)
					return null;

				Key key = new SecretKeySpec(pwd, "AES");
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				// The IV is the first 16 bytes of the formatted key, so the key and the IV always
				// change together.
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE
						: Cipher.DECRYPT_MODE, key, new IvParameterSpec(pwd,
						0, KEY_BLOCK_SIZE));
				return cipher;
			} catch (Throwable e) {
				Logger.e(e);
				return null;
			}
		}

		/**
		 * 加密/解密
		 * 
		 * @param data
		 *            原文
		 * @return 处理后的数据, 失败时为null
		 */
		public byte[] cipher(byte[] data) {
			byte[] dataOut = new byte[data.length];
			// The output can be sized like the input because whole 16-byte units pass through AES
			// with no padding and any shorter rest is XORed, and both keep the length.
			return cipher(data, 0, data.length, dataOut) ? dataOut : null;
		}

		/**
		 * 加密/解密
		 * 
		 * @param inFile
		 *            文件
		 * @return 处理后的数据, 失败时为null
		 */
		public byte[] cipher(File inFile) {
			InputStream is = null;
			try {
				// Only files of 1 to 8192 bytes are accepted; empty or larger files give null, as
				// does a single read that does not fill the buffer.
				int size = (int) inFile.length();
				if (size <= 0 || AES_BLOCK_SIZE < size)
					return null;
				byte[] data = new byte[size];
				is = new FileInputStream(inFile);
				if (size != is.read(data, 0, data.length))
					return null;
				is.close();
				is = null;

				// Passing the same array as input and output works because each block's result is
				// copied back over its own span after doFinal has read it.
				return cipher(data, 0, data.length, data) ? data : null; // in buffer = out buffer
			} catch (Throwable e) {
				Logger.e(e);
				return null;
			} finally {
				FileUtils.closeQuietly(is);
			}
		}

		/**
		 * 加密/解密
		 * 
		 * @param inFile
		 *            源文件
		 * @param outFile
		 *            目标文件
		 * @return true = 成功, false = 错误
		 */
		public boolean cipher(File inFile, File outFile) {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = new FileInputStream(inFile);
				os = new FileOutputStream(outFile);
				byte[] data = new byte[AES_BLOCK_SIZE];
				int len;
				while ((len = is.read(data, 0, data.length)) != -1) {
					if (len <= 0)
						continue;
					// Each read is ciphered as its own run. With full reads, a file of 8192 + 21
					// bytes gets one whole AES chunk, then 16 AES bytes and 5 XORed bytes.
					if (!cipher(data, 0, len, data))
						return false;
					os.write(data, 0, len);
				}
				os.flush();
				return true;
			} catch (Throwable e) {
				Logger.e(e);
				return false;
			} finally {
				FileUtils.closeQuietly(is);
				FileUtils.closeQuietly(os);
			}
		}

		/**
		 * 加密算法。
		 * 
		 * @param dataIn
		 *            原文
		 * @param offset
		 *            起始位置
		 * @param len
		 *            原文长度
		 * @param dataOut
		 *            加密后的输出数据。 可等于dataIn, 保证逐byte操作。
		 * @return true = 成功, false = 错误
		 */
		public boolean cipher(byte[] dataIn, int offset, int len, byte[] dataOut) {
			try {
				// doFinal is called once per chunk, which returns the cipher to its initial state
				// with the same IV. Each 8192-byte chunk is therefore chained from the key-derived
				// IV, not from the chunk before it.
				for (; 0 < len;) {
					if (AES_BLOCK_SIZE <= len) {
						final byte[] tmp = mCipher.doFinal(dataIn, offset,
								AES_BLOCK_SIZE);
						System.arraycopy(tmp, 0, dataOut, offset,
								AES_BLOCK_SIZE);
						len -= AES_BLOCK_SIZE;
						offset += AES_BLOCK_SIZE;
					} else {
						// the tail that is not a whole block is only xor-ed
						int mod = len % KEY_BLOCK_SIZE;
						// Example with len 21: mod is 5 and len drops to 16. Bytes 16 to 20 are
						// copied if needed and XORed with mKeyHash, then the 16 leading bytes go
						// through AES. Input shorter than 16 bytes gets only the XOR.
						if (0 < mod) {
							len -= mod;
							if (dataOut != dataIn)
								System.arraycopy(dataIn, offset + len, dataOut, offset + len, mod);
							utils_byte4_xor(dataOut, offset + len, mod, mKeyHash);
						}

						// NoPadding needs a multiple of 16 bytes, which subtracting mod guarantees
						// here.
						if (KEY_BLOCK_SIZE <= len) {
							final byte[] tmp = mCipher.doFinal(dataIn, offset,
									len);
							System.arraycopy(tmp, 0, dataOut, offset, len);
						}
						break;
					}
				}
				return true;
			} catch (Throwable e) {
				Logger.e(e);
				return false;
			}
		}
	}

	/**
	 * Formatted key length in bytes, giving a 256-bit AES key.
	 */
	private static final int AES_KEY_SIZE = 32;
	/**
	 * The AES block size and the IV length; tails shorter than this are XORed instead of
	 * encrypted.
	 */
	private static final int KEY_BLOCK_SIZE = 16;
	/**
	 * The largest span passed to one doFinal call, and also the size limit and buffer size of the
	 * file methods.
	 */
	private static final int AES_BLOCK_SIZE = 8192;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static byte[] formatKeys(byte[] pwd) {
		// A 32-byte key is returned as is, and a longer key is cut to its first 32 bytes. A
		// shorter key repeats: a 10-byte key fills bytes 0 to 9 three times, then bytes 0 and 1.
		// An empty key gives null, which makes createCipher return null.
		if (pwd.length <= 0)
			return null;
		if (pwd.length == AES_KEY_SIZE)
			return pwd;

		byte[] n = new byte[AES_KEY_SIZE];

		if (AES_KEY_SIZE < pwd.length) {
			System.arraycopy(pwd, 0, n, 0, n.length);
			return n;
		}

		for (int i = 0; i < n.length;) {
			for (int j = 0; j < pwd.length && i < n.length; j++)
				n[i++] = pwd[j];
		}
		return n;
	}

	private static void utils_byte1_xor(byte[] data, int offset, int dataLen,
			byte key) {
		if (dataLen <= 0)
			return;
		for (int i = 0; i < dataLen; i++) {
			byte val = bytes2byte(data, offset + i);
			byte2bytes(data, offset + i, (byte) (val ^ key));
		}
	}

	private static void utils_byte2_xor(byte[] data, int offset, int dataLen,
			short key) {
		if (dataLen <= 0)
			return;
		int i = offset;
		int len = dataLen;
		// Byte pairs are XORed as little-endian shorts; an odd leftover byte uses the key's low
		// byte.
		for (; 2 <= len;) {
			short val = bytes2short(data, i);
			short2bytes(data, i, (short) (val ^ key));
			i += 2;
			len -= 2;
		}
		if (0 < len)
			utils_byte1_xor(data, i, len, (byte) (key & 0xFF));
	}

	private static void utils_byte4_xor(byte[] data, int offset, int dataLen,
			int key) {
		if (dataLen <= 0)
			return;
		int i = offset;
		int len = dataLen;
		// The key is applied little-endian: with key 0x11223344, the byte at offset gets 0x44 and
		// the byte at offset + 3 gets 0x11. A 3-byte tail gets 0x44, 0x33, then 0x44 again,
		// through the 16-bit and then 8-bit paths.
		for (; 4 <= len;) {
			int val = bytes2int(data, i);
			int2bytes(data, i, val ^ key);
			i += 4;
			len -= 4;
		}
		if (0 < len)
			utils_byte2_xor(data, i, len, (short) (key & 0xFFFF));
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 对buffer进行加密或解密(32位)
	 * 
	 * @param data
	 *            需要处理的数据
	 * @param dataOffset
	 *            起始位置
	 * @param dataLen
	 *            数据长度
	 * @param key
	 *            加解密KEY
	 */
	public static void xorData(byte[] data, int dataOffset, int dataLen, int key) {
		// XOR is its own inverse, so the same call with the same key restores the data.
		utils_byte4_xor(data, dataOffset, dataLen, key);
	}

	/**
	 * 对buffer进行加密或解密(32位)
	 * 
	 * @param data
	 *            需要处理的数据
	 * @param key
	 *            加解密KEY
	 */
	public static void xorData(byte[] data, int key) {
		utils_byte4_xor(data, 0, data.length, key);
	}

	/**
	 * 对文件进行加密或解密(32位)
	 * 
	 * @param inFile
	 *            源文件
	 * @param outFile
	 *            目标文件
	 * @param key
	 *            加解密KEY
	 * @return true = 成功, false = 错误
	 */
	public static boolean xorFile(String inFile, String outFile, int key) {
		// 0x1000 is a multiple of 4, so with full reads each chunk starts the key pattern on a
		// 4-byte boundary of the file.
		return xorFile(new File(inFile), new File(outFile), key, 0x1000);
	}

	/**
	 * 对文件进行加密或解密(32位)
	 * 
	 * @param inFile
	 *            源文件
	 * @param outFile
	 *            目标文件
	 * @param key
	 *            加解密KEY
	 * @return true = 成功, false = 错误
	 */
	public static boolean xorFile(File inFile, File outFile, int key) {
		return xorFile(inFile, outFile, key, 0x1000);
	}

	/**
	 * 对文件进行加密或解密(32位)
	 * 
	 * @param inFile
	 *            源文件
	 * @param outFile
	 *            目标文件
	 * @param key
	 *            加解密KEY
	 * @param bSize
	 *            缓冲区大小
	 * @return true = 成功, false = 错误
	 */
	public static boolean xorFile(File inFile, File outFile, int key, int bSize) {
		{
			// Missing parent directories of the output are created first; if that fails, the
			// method returns false before any file is opened.
			File file = outFile.getParentFile();
			if (null != file && !file.exists()) {
				if (!file.mkdirs())
					return false;
			}
		}

		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(inFile);
			fos = new FileOutputStream(outFile);
			byte[] buffer = new byte[bSize];
			int bytesRead;
			while ((bytesRead = fis.read(buffer)) != -1) {
				// Each read restarts the key at buffer index 0, so the result depends on chunk
				// boundaries falling on multiples of 4.
				utils_byte4_xor(buffer, 0, bytesRead, key);
				fos.write(buffer, 0, bytesRead);
			}
		} catch (Throwable e) {
			Logger.e(e);
			return false;
		} finally {
			FileUtils.closeQuietly(fis);
			FileUtils.closeQuietly(fos);
		}
		return true;
	}

	/**
	 * j=>char*(32位)
	 * 
	 * @param v
	 *            需要处理的数据
	 * @param offset
	 *            offset
	 * @return hash值
	 */
	public static int hashForC(byte[] v, int offset) {
		int h = 0;
		// Each byte is added as a signed value, so bytes of 0x80 and above lower h. For {1, 2}, h
		// goes to 1 and then 18. Starting at offset skips the leading bytes.
		for (int i = offset; i < v.length; i++) {
			h = (h << 4) + v[i];
			// h ^= g clears the top four bits, and g >> 24 folds them into bits 4 to 7. The shift
			// is signed, so when bit 31 was set, the second XOR also flips bits 8 to 31.
			int g = h & 0xf0000000;
			h ^= g;
			h ^= g >> 24;
		}
		return h;
	}

	/**
	 * Streams the file through the same recurrence as hashForC(byte[], 0). A read error returns 0,
	 * the same value an empty file yields.
	 */
	public static int hashForCFile(File file) {
		int h = 0;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] buffer = new byte[0x1000];
			int bytesRead;
			while ((bytesRead = fis.read(buffer)) != -1) {
				for (int i = 0; i < bytesRead; i++) {
					h = (h << 4) + buffer[i];
					int g = h & 0xf0000000;
					h ^= g;
					h ^= g >> 24;
				}
			}
		} catch (Throwable e) {
			Logger.e(e);
			return 0;
		} finally {
			FileUtils.closeQuietly(fis);
		}
		return h;
	}

	/**
	 * j=>C++(32位)
	 * 
	 * @param v
	 *            需要处理的数据
	 * @param offset
	 *            offset
	 * @return hash值
	 */
	public static int hashForC(char[] v, int offset) {
		int h = 0;
		for (int i = offset; i < v.length; i++) {
			h = (h << 4) + v[i];
			int g = h & 0xf0000000;
			h ^= g;
			h ^= g >> 24;
		}
		return h;
	}

	/**
	 * j=>C++(32位,Hashcode)
	 * 
	 * @param v
	 *            需要处理的数据
	 * @return hash值
	 */
	public static int hashForC(String v) {
		// getBytes() uses the platform default charset, so a non-ASCII string can hash differently
		// across platforms.
		return hashForC(v.getBytes(), 0);
	}

	/**
	 * j=>java(32位)
	 * 
	 * @param v
	 *            需要处理的数据
	 * @param offset
	 *            offset
	 * @return hash值
	 */
	public static int hashForJ(byte[] v, int offset) {
		int h = 0;
		for (int i = offset; i < v.length; i++) {
			// This is the String.hashCode recurrence, but byte values are signed, so it matches
			// hashForJ(String) only for ASCII text. Overflow wraps silently.
			h = 31 * h + v[i];
		}
		return h;
	}

	/**
	 * j=>java(32位)
	 * 
	 * @param v
	 *            需要处理的数据
	 * @param offset
	 *            offset
	 * @return hash值
	 */
	public static int hashForJ(char[] v, int offset) {
		int h = 0;
		for (int i = offset; i < v.length; i++) {
			h = 31 * h + v[i];
		}
		return h;
	}

	/**
	 * j=>java(32位)
	 * 
	 * @param v
	 *            需要处理的数据
	 * @return hash值
	 */
	public static int hashForJ(String v) {
		return v.hashCode();
	}

	public static int hashForJFile(File file) {
		int h = 0;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] buffer = new byte[0x1000];
			int bytesRead;
			while ((bytesRead = fis.read(buffer)) != -1) {
				for (int i = 0; i < bytesRead; i++) {
					h = 31 * h + buffer[i];
				}
			}
		} catch (Throwable e) {
			Logger.e(e);
			return 0;
		} finally {
			FileUtils.closeQuietly(fis);
		}
		return h;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Little-Endian
	public static void byte2bytes(byte[] result, int offset, byte value) {
		result[offset] = (byte) (value & 0xFF);
	}

	public static byte bytes2byte(byte[] bytes, int offset) {
		return (byte) ((bytes[offset] & 0xFF));
	}

	public static void short2bytes(byte[] result, int offset, short value) {
		result[offset + 1] = (byte) ((value & 0xFF00) >> 8);
		result[offset + 0] = (byte) (value & 0xFF);
	}

	public static short bytes2short(byte[] bytes, int offset) {
		// Masking with 0xFF00 after the shift drops the sign bits that a negative high byte would
		// spread.
		return (short) ((bytes[offset] & 0xFF) | (bytes[offset + 1] << 8 & 0xFF00));
	}

	public static void int2bytes(byte[] result, int offset, int value) {
		// The lowest byte goes to offset, so 0x11223344 is stored as 44 33 22 11.
		result[offset + 3] = (byte) ((value & 0xFF000000) >> 24);
		result[offset + 2] = (byte) ((value & 0x00FF0000) >> 16);
		result[offset + 1] = (byte) ((value & 0x0000FF00) >> 8);
		result[offset] = (byte) (value & 0x000000FF);
	}

	public static int bytes2int(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF)
				| (bytes[offset + 1] << 8 & 0xFF00)
				| (bytes[offset + 2] << 16 & 0xFF0000) | (bytes[offset + 3] << 24 & 0xFF000000);
	}

	public static void long2bytes(byte[] result, int offset, long value) {
		result[offset + 7] = (byte) ((value & 0xFF00000000000000l) >> 56);
		result[offset + 6] = (byte) ((value & 0x00FF000000000000l) >> 48);
		result[offset + 5] = (byte) ((value & 0x0000FF0000000000l) >> 40);
		result[offset + 4] = (byte) ((value & 0x000000FF00000000l) >> 32);
		result[offset + 3] = (byte) ((value & 0x00000000FF000000l) >> 24);
		result[offset + 2] = (byte) ((value & 0x0000000000FF0000l) >> 16);
		result[offset + 1] = (byte) ((value & 0x000000000000FF00l) >> 8);
		result[offset] = (byte) (value & 0x00000000000000FFl);

	}

	public static long bytes2long(byte[] bytes, int offset) {
		// Each byte is widened to long before shifting, so shifts of 32 and more do not wrap
		// within int, and each mask removes sign extension.
		return (bytes[offset] & 0xFFl)
				| (((long) bytes[offset + 1] << 8) & 0xFF00L)
				| (((long) bytes[offset + 2] << 16) & 0xFF0000L)
				| (((long) bytes[offset + 3] << 24) & 0xFF000000l)
				| (((long) bytes[offset + 4] << 32) & 0xFF00000000l)
				| (((long) bytes[offset + 5] << 40) & 0xFF0000000000l)
				| (((long) bytes[offset + 6] << 48) & 0xFF000000000000l) | (((long) bytes[offset + 7] << 56) & 0xFF00000000000000l);
	}
}
