package com.quadetra.cmpt.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密/解密算法工具类<br/>
 * KEY长度: 16位
 * 
 */
public class AESUtils {
	// preset iv:
	private final static byte[] IV = { 0x30, 0x61, 0x31, 0x62, 0x32, 0x63, 0x33,
			0x64, 0x34, 0x65, 0x35, 0x66, 0x36, 0x67, 0x37, 0x69 };

	/**
	 * 加密
	 * 
	 * @param rawKey
	 *            key
	 * @param data
	 *            待加密的明文
	 * @return 返回加密后的密文
	 */
	public static byte[] encrypt(byte[] rawKey, byte[] data) {
		// A null data throws NullPointerException here, outside doCipher's catch. Other failures
		// come back as null.
		return doCipher(rawKey, data, 0, data.length, true);
	}

	/**
	 * 加密
	 * 
	 * @param rawKey
	 *            key
	 * @param data
	 *            待加密的明文
	 * @param dataOffset
	 *            加密数据块的起始地址
	 * @param dataLength
	 *            待加密的明文长度
	 * @return 返回加密后的密文
	 */
	public static byte[] encrypt(byte[] rawKey, byte[] data, int dataOffset,
			int dataLength) {
		return doCipher(rawKey, data, dataOffset, dataLength, true);
	}

	/**
	 * 加密("AES/CBC/PKCS5Padding", Base64)
	 * 
	 * @param rawKey
	 *            KEY
	 * @param data
	 *            待加密明文数据
	 * @return 加密后的密文字符串
	 */
	public static String encryptBase64(byte[] rawKey, byte[] data) {
		try {
			// Any error thrown while encrypting or encoding is logged, and the method returns
			// null.
			return BASE64Encoder.encodeBase64(doCipher(rawKey, data, 0, data.length, true));
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		}
	}

	/**
	 * 加密("AES/CBC/PKCS5Padding", File)
	 * 
	 * @param rawKey
	 *            KEY
	 * @param inputFile
	 *            待加密的数据文件
	 * @param outputFile
	 *            加密后的数据文件
	 * @return true = 成功, false = 错误
	 */
	public static boolean encryptFile(byte[] rawKey, String inputFile,
			String outputFile) {
		return doCipherFile(rawKey, new File(inputFile), new File(outputFile),
				true);
	}

	/**
	 * 加密("AES/CBC/PKCS5Padding", File)
	 * 
	 * @param rawKey
	 *            KEY
	 * @param inputFile
	 *            待加密的数据文件
	 * @param outputFile
	 *            加密后的数据文件
	 * @return true = 成功, false = 错误
	 */
	public static boolean encryptFile(byte[] rawKey, File inputFile,
			File outputFile) {
		return doCipherFile(rawKey, inputFile, outputFile, true);
	}

	/**
	 * 加密/解密
	 * 
	 * @param rawKey
	 *            key
	 * @param data
	 *            原文
	 * @param isEncrypt
	 *            true = 加密, false = 解密
	 * @return 返回 加密/解密 后的数据
	 */
	private static byte[] doCipher(byte[] rawKey, byte[] data, int dataOffset,
			int dataLength, boolean isEncrypt) {
		try {
			// rawKey must have a length AES accepts: 16 bytes, and 24 or 32 where the provider
			// allows them. Any other length makes init throw, and the method returns null.
			SecretKeySpec key = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Every call starts from the same class IV. The same key and input therefore always
			// give the same output, and decryption needs this same IV.
			IvParameterSpec ivParam = new IvParameterSpec(IV);
			cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					key, ivParam);
			// PKCS5 padding always adds 1 to 16 bytes. For example, 20 bytes encrypt to 32 and 16
			// bytes encrypt to 32. Decrypt input must be a multiple of 16, and a bad length, key
			// or padding gives null.
			return cipher.doFinal(data, dataOffset, dataLength);
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		}
	}

	/**
	 * 解密("AES/CBC/PKCS5Padding", byte[])
	 * 
	 * @param rawKey
	 *            KEY
	 * @param data
	 *            待解密数据
	 * @return 解密后的明文数据
	 */
	public static byte[] decrypt(byte[] rawKey, byte[] data) {
		return doCipher(rawKey, data, 0, data.length, false);
	}

	/**
	 * 解密("AES/CBC/PKCS5Padding", byte[])
	 * 
	 * @param rawKey
	 *            KEY
	 * @param data
	 *            待解密数据
	 * @return 解密后的明文数据
	 */
	public static byte[] decrypt(byte[] rawKey, byte[] data, int dataOffset,
			int dataLength) {
		return doCipher(rawKey, data, dataOffset, dataLength, false);
	}

	/**
	 * 解密("AES/CBC/PKCS5Padding", Base64)
	 * 
	 * @param rawKey
	 *            KEY
	 * @param data
	 *            待解密的BASE64数据
	 * @return 解密后的明文数据
	 */
	public static byte[] decryptBase64(byte[] rawKey, byte[] data) {
		try {
			byte[] rawData = BASE64Decoder.decodeBase64(data);
			return doCipher(rawKey, rawData, 0, rawData.length, false);
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		}
	}

	/**
	 * 解密("AES/CBC/PKCS5Padding", File)
	 * 
	 * @param rawKey
	 *            KEY
	 * @param inputFile
	 *            待解密的数据文件
	 * @param outputFile
	 *            解密后的数据文件
	 * @return true = 成功, false = 错误
	 */
	public static boolean decryptFile(byte[] rawKey, String inputFile,
			String outputFile) {
		return doCipherFile(rawKey, new File(inputFile), new File(outputFile),
				false);
	}

	/**
	 * 解密("AES/CBC/PKCS5Padding", File)
	 * 
	 * @param rawKey
	 *            KEY
	 * @param inputFile
	 *            待解密的数据文件
	 * @param outputFile
	 *            解密后的数据文件
	 * @return true = 成功, false = 错误
	 */
	public static boolean decryptFile(byte[] rawKey, File inputFile,
			File outputFile) {
		return doCipherFile(rawKey, inputFile, outputFile, false);
	}

	/**
	 * 加密/解密("AES/CBC/PKCS5Padding", File)
	 * 
	 * @param rawKey
	 *            KEY
	 * @param inputFile
	 *            源文件名
	 * @param outputFile
	 *            目标文件名
	 * @param isEncrypt
	 *            true = 加密/false = 解密
	 * @return true = 成功, false = 错误
	 */
	private static boolean doCipherFile(byte[] rawKey, File inputFile,
			File outputFile, boolean isEncrypt) {
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			SecretKeySpec key = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivParam = new IvParameterSpec(IV);
			cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					key, ivParam);
			inStream = new BufferedInputStream(new FileInputStream(inputFile));
			// Opening the stream creates or truncates outputFile before anything is read. If a
			// later step fails, the partial output stays on disk.
			outStream = new BufferedOutputStream(new FileOutputStream(outputFile));
			byte[] buffer = new byte[4096];
			int cnt;
			while ((cnt = inStream.read(buffer)) != -1) {
				// update returns null or a short array while less than one block is buffered. The
				// held bytes come out in doFinal.
				byte[] cipherBytes = cipher.update(buffer, 0, cnt);
				if (null != cipherBytes)
					outStream.write(cipherBytes);
			}
			// This writes the last padded block. When decrypting, a wrong key or damaged input
			// usually fails here with a padding error.
			byte[] finalBytes = cipher.doFinal();
			outStream.write(finalBytes);
			return true;
		} catch (Throwable e) {
			Logger.e(e);
			return false;
		} finally {
			// The method has already chosen true when these run. A flush error while closing the
			// buffered stream is swallowed.
			FileUtils.closeQuietly(inStream);
			FileUtils.closeQuietly(outStream);
		}
	}

	/**
	 * 对BASE64得到的{@link String}数据进行解密 ("AES/CBC/PKCS5Padding", byte[])
	 * 
	 * @param base64Content
	 *            待解密的BASE64数据
	 * @param rawKey
	 *            KEY
	 * @return 解密后的明文数据
	 */
	public static byte[] decryptBase64(String base64Content, byte[] rawKey) {
		try {
			// getBytes uses the platform charset. Base64 text is ASCII, so any ASCII-compatible
			// default gives the same bytes.
			byte[] encrypted = BASE64Decoder.decodeBase64(base64Content
					.getBytes());
			return doCipher(rawKey, encrypted, 0, encrypted.length, false);
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		}
	}

	/**
	 * 生成KEY
	 * 
	 * @param seed
	 *            种子
	 * @return 返回16字节的生成的KEY
	 */
	public static byte[] generateKey(byte[] seed) {
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");

			// Seeding SHA1PRNG before it produces output makes the standard implementation
			// deterministic, so equal seeds give equal keys there. Other providers may mix in
			// their own entropy.
			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
			secureRandom.setSeed(seed);

			// A 128-bit key gives the 16-byte result the class header expects.
			kgen.init(128, secureRandom);
			SecretKey secretKey = kgen.generateKey();
			return secretKey.getEncoded();
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		}
	}

	/**
	 * 生成KEY文件
	 * 
	 * @param seed
	 *            种子
	 * @param keyPath
	 *            KEY文件路径
	 * @return true = 成功, false = 错误
	 */
	public static boolean generateKeyFile(byte[] seed, String keyPath) {
		// generateKey returns null on any error, and that null is passed on as is.
		byte[] rawKey = generateKey(seed);
		return FileUtils.writeBytes(keyPath, rawKey);
	}
}
