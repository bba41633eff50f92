package com.quadetra.cmpt.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 工具类。提供加密，签名，验证签名的方法。
 */
public class RSAUtils {

    /**
     * RSA最大加密明文大小
     */
    private static final int MAX_1024_ENCRYPT_SIZE = 117;

    /**
     * RSA最大解密密文大小
     */
    private static final int MAX_1024_DECRYPT_SIZE = 128;

    /**
     * RSA最大加密明文大小
     */
    private static final int MAX_2048_ENCRYPT_SIZE = 245;

    /**
     * RSA最大解密密文大小
     */
    private static final int MAX_2048_DECRYPT_SIZE = 256;

    /**
     * RSA 加密模式
     */
    public static final String ENCRYPTION_ALGORITHM = "RSA";

    /**
     * RSA 签名模式
     */
    public static final String SIGNATURE_ALGORITHM = "MD5withRSA";

    /**
     * 创建一对秘钥，第一个为私钥，第二个为公钥
     * @param keysize  keysize
     *
     * @return 第一个为私钥，第二个为公钥
     */
    public static Pair<Key, Key> createKeys(int keysize) {
        // Any failure, such as a key size the provider rejects, is logged and yields null, so
        // callers must check the result. The pair holds the private key first and the public key
        // second.
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM);
            keyPairGenerator.initialize(keysize);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            return new Pair<Key, Key>(keyPair.getPrivate(), keyPair.getPublic());
        } catch (Throwable t) {
            Logger.e(t);
            return null;
        }
    }

    /**
     * 创建一对秘钥，第一个为私钥，第二个为公钥
     * @return 第一个为私钥，第二个为公钥
     */
    public static Pair<Key, Key> createKeys() {
        // A 2048-bit modulus, so blocks are 245 bytes of plaintext and 256 bytes of ciphertext.
        return createKeys(2048);
    }

    /**
     * 获取key 的base64编码字符串
     *
     * @param key 秘钥
     *
     * @return base64编码字符串
     */
    public static String getBase64KeyString(Key key) {
        // getEncoded gives X.509 bytes for a public key and PKCS#8 bytes for a private key, the
        // two forms generateKeyAndFactory parses.
        return BASE64Encoder.encodeBase64(key.getEncoded());
    }

    /**
     * 加密
     *
     * @param sc   明文
     * @param key  公钥 / 私钥
     * @param isKeyPublic 是否是公钥
     *
     * @return 密文
     */
    public static byte[] encrypt(byte[] sc, byte[] key, boolean isKeyPublic) {
        // sc.length is read before doCipher, so a null sc throws NullPointerException here instead
        // of returning null.
        return doCipher(sc, 0, sc.length, key, isKeyPublic, true);
    }

    /**
     * 加密
     *
     * @param sc   明文
     * @param offset 待加密数据起始地址
     * @param len 待加密数据长度
     * @param key  公钥 / 私钥
     * @param isKeyPublic 是否是公钥
     *
     * @return 密文
     */
    public static byte[] encrypt(byte[] sc, int offset, int len, byte[] key, boolean isKeyPublic) {
        return doCipher(sc, offset, len, key, isKeyPublic, true);
    }

    /**
     * 加密文件
     *
     * @param inFile  待加密的明文文件
     * @param outFile 加密后的密文文件
     * @param key  公钥 / 私钥
     * @param isKeyPublic 是否是公钥
     *
     * @return 加解密是否成功
     */
    public static boolean encryptFile(String inFile, String outFile, byte[] key, boolean isKeyPublic) {
        return doCipherFile(new File(inFile), new File(outFile), key, isKeyPublic, true);
    }

    /**
     * 加密文件
     *
     * @param inFile  待加密的明文文件
     * @param outFile 加密后的密文文件
     * @param key 公钥 / 私钥
     * @param isKeyPublic 是否是公钥
     *
     * @return 加解密是否成功
     */
    public static boolean encryptFile(File inFile, File outFile, byte[] key, boolean isKeyPublic) {
        return doCipherFile(inFile, outFile, key, isKeyPublic, true);
    }

    /**
     * 解密
     *
     * @param sc      密文
     * @param key 公钥 / 私钥
     * @param isKeyPublic 是否是公钥
     *
     * @return 明文
     */
    public static byte[] decrypt(byte[] sc, byte[] key, boolean isKeyPublic) {
        return doCipher(sc, 0, sc.length, key, isKeyPublic, false);
    }

    /**
     * 解密
     *
     * @param sc        密文
     * @param offset    待解密数据起始地址
     * @param key       公钥 / 私钥
     * @param isKeyPublic 是否是公钥
     * @param len 待解密数据长度
     *
     * @return 明文
     */
    public static byte[] decrypt(byte[] sc, int offset, int len, byte[] key, boolean isKeyPublic) {
        return doCipher(sc, offset, len, key, isKeyPublic, false);
    }

    /**
     * 解密文件
     *
     * @param inFile  待解密的密文文件
     * @param outFile 解密后的明文文件
     * @param key 公钥 / 私钥
     * @param isKeyPublic 是否是公钥
     *
     * @return 加解密是否成功
     */
    public static boolean decryptFile(String inFile, String outFile, byte[] key, boolean isKeyPublic) {
        return doCipherFile(new File(inFile), new File(outFile), key, isKeyPublic, false);
    }

    /**
     * 解密文件
     *
     * @param inFile  待解密的密文文件
     * @param outFile 解密后的明文文件
     * @param key 公钥 / 私钥
     * @param isKeyPublic 是否是公钥
     *
     * @return 加解密是否成功
     */
    public static boolean decryptFile(File inFile, File outFile, byte[] key, boolean isKeyPublic) {
        return doCipherFile(inFile, outFile, key, isKeyPublic, false);
    }

    /**
     * 实际加解密过程
     *
     * @param sc      明文 / 密文
     * @param offset  待加解密数据起始地址
     * @param len     待加解密数据长度
     * @param key      公钥 / 私钥
     * @param isKeyPublic 是否是公钥
     * @param isEncrypt   true:加密,false:解密
     *
     * @return 解密后的明文 / 加密后的密文
     */
    private static byte[] doCipher(byte[] sc, int offset, int len, byte[] key, boolean isKeyPublic, boolean isEncrypt) {
        ByteArrayOutputStream bos = null;
        try {
            Pair<KeyFactory, Key> keyAndFactory = generateKeyAndFactory(key, isKeyPublic);
            // generateKeyAndFactory throws on malformed key bytes; this branch only covers a
            // factory that hands back no key.
            if (keyAndFactory == null) {
                throw new Exception("can not find key factory from factory map.");
            }

            // The transformation is the factory's algorithm name. The block sizes from blockSize
            // allow 11 bytes of padding per block, so the padding this transformation uses must
            // have that overhead.
            Cipher cipher = Cipher.getInstance(keyAndFactory.first.getAlgorithm());
            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keyAndFactory.second);

            bos = new ByteArrayOutputStream();
            // Each chunk is a separate RSA block. For example, 500 bytes under a 2048-bit key
            // become chunks of 245, 245 and 10, giving 3 × 256 = 768 bytes. Decryption takes
            // 256-byte chunks, so the ciphertext length must be a multiple of 256. A len of 0
            // gives an empty array.
            int maxSize = blockSize(keyAndFactory.second, isEncrypt);
            for (int i = 0; i < len; i += maxSize) {
                int n = Math.min(maxSize, len - i);
                byte[] cipherBytes = cipher.doFinal(sc, offset + i, n);
                bos.write(cipherBytes, 0, cipherBytes.length);
            }
            return bos.toByteArray();
        } catch (Throwable t) {
            // Wrong key, wrong mode or bad padding all end here and return null rather than
            // throwing.
            Logger.e(t);
            return null;
        } finally {
            FileUtils.closeQuietly(bos);
        }
    }

    /**
     * 实际文件加解密过程
     *
     * @param inFile      待加密/解密的文件
     * @param outFile     加密/解密之后的文件
     * @param key      公钥 / 私钥
     * @param isKeyPublic 是否是公钥
     * @param isEncrypt   true:加密,false:解密
     *
     * @return 加解密是否成功
     */
    private static boolean doCipherFile(File inFile, File outFile, byte[] key, boolean isKeyPublic, boolean isEncrypt) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            Pair<KeyFactory, Key> keyAndFactory = generateKeyAndFactory(key, isKeyPublic);
            if (keyAndFactory == null) {
                throw new Exception("can not find key factory from factory map.");
            }

            Cipher cipher = Cipher.getInstance(keyAndFactory.first.getAlgorithm());
            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keyAndFactory.second);

            fis = new FileInputStream(inFile);
            fos = new FileOutputStream(outFile);
            int maxSize = blockSize(keyAndFactory.second, isEncrypt);
            // Each read is processed as one RSA block. When decrypting, every read must therefore
            // return exactly one whole ciphertext block.
            byte[] buffer = new byte[maxSize];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                byte[] cipherBytes = cipher.doFinal(buffer, 0, len);
                fos.write(cipherBytes);
            }
            return true;
        } catch (Throwable t) {
            Logger.e(t);
            // A failure can leave outFile partly written.
            return false;
        } finally {
            FileUtils.closeQuietly(fis);
            FileUtils.closeQuietly(fos);
        }
    }

    /**
     * 按秘钥长度取得每块数据的大小
     * @param key 公钥/私钥
     * @param isEncrypt true:加密,false:解密
     * @return 1024位、2048位秘钥为对应的大小，其他秘钥为模长字节数(加密时减去11字节填充)
     */
    private static int blockSize(Key key, boolean isEncrypt) {
        // The cast holds because the key comes from an RSA key factory. Byte length rounds up: a
        // 1023-bit modulus gives 128 bytes.
        int bits = ((RSAKey) key).getModulus().bitLength();
        if (1024 == bits) {
            return isEncrypt ? MAX_1024_ENCRYPT_SIZE : MAX_1024_DECRYPT_SIZE;
        }
        if (2048 == bits) {
            return isEncrypt ? MAX_2048_ENCRYPT_SIZE : MAX_2048_DECRYPT_SIZE;
        }
        // For a 3072-bit modulus this is 384 bytes when decrypting and 384 - 11 = 373 when
        // encrypting.
        return isEncrypt ? (bits + 7) / 8 - 11 : (bits + 7) / 8;
    }

    /**
     * 获取秘钥工厂和秘钥。
     * @param key 公钥/私钥的二进制数据
     * @param isPublicKey 是否是公钥
     * @return 秘钥工厂和秘钥
     * @throws Exception
     */
    private static Pair<KeyFactory, Key> generateKeyAndFactory(byte[] key, boolean isPublicKey) throws Exception {
        // Public keys must be X.509 SubjectPublicKeyInfo bytes and private keys PKCS#8 bytes, as
        // Key.getEncoded returns them.
        KeyFactory keyFactory = KeyFactory.getInstance(ENCRYPTION_ALGORITHM);
        Key actualKey;
        if (isPublicKey) {
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);
            actualKey = keyFactory.generatePublic(x509KeySpec);

        } else {
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key);
            actualKey = keyFactory.generatePrivate(pkcs8KeySpec);
        }
        if (null == actualKey) {
            return null;
        }
        return new Pair<KeyFactory, Key>(keyFactory, actualKey);
    }

    /**
     * 签名数据
     *
     * @param data       签名数据
     * @param privateKey 私钥
     *
     * @return 签名
     */
    public static byte[] sign(byte[] data, byte[] privateKey) {
        try {
            Pair<KeyFactory, Key> keyAndFactory = generateKeyAndFactory(privateKey, false);

            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);

            signature.initSign((PrivateKey) keyAndFactory.second);
            signature.update(data);
            return signature.sign();
        } catch (Throwable t) {
            // Malformed key bytes and signing errors both return null.
            Logger.e(t);
            return null;
        }
    }

    /**
     * 验证签名
     *
     * @param data      原始数据
     * @param publicKey 公钥
     * @param sign      签名
     *
     * @return true:通过,flase:失败
     */
    public static boolean verify(byte[] data, byte[] publicKey, byte[] sign) {
        try {
            Pair<KeyFactory, Key> keyAndFactory = generateKeyAndFactory(publicKey, true);

            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify((PublicKey) keyAndFactory.second);
            signature.update(data);

            // False means either a signature that does not match or an error, and callers cannot
            // tell the two apart.
            return signature.verify(sign);
        } catch (Throwable t) {
            Logger.e(t);
            return false;
        }
    }
}
