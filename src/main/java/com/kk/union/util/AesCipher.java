/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding, under one key held
 * for the life of the object. The key is either 128 random bits from KeyGenerator or bytes the
 * caller supplies. getKeyBytes exposes the key so a cipher built later from the same bytes can
 * decrypt the data. Each operation builds and initialises a fresh Cipher, so no cipher state is
 * kept between calls.
 */
package com.kk.union.util;

import com.kk.union.log.ErrorReporter;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher{

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String ALGORITHM = "AES";
    private static final String PRNG_ALGORITHM = "SHA1PRNG";
    private static final int KEY_SIZE = 128;
    private SecretKey secretKey;
    private byte[] keyBytes;

    public AesCipher() {
        keyBytes = generateKey();
        secretKey = new SecretKeySpec(keyBytes, ALGORITHM);
    }

    /**
     * The bytes are used as given; AES accepts 16, 24 or 32 of them, and a wrong length fails when
     * a cipher is initialised, not here.
     */
    public AesCipher(byte[] key) {
        keyBytes = key;
        secretKey = new SecretKeySpec(keyBytes, ALGORITHM);
    }

    /**
     * 加密数据
     *
     * @param bytes 待加密数据
     * @param len  数据长度
     * @return 加密后的数据
     */
    public byte[] encrypt(byte[] bytes, int len) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Only bytes 0 to len-1 are encrypted; padding always adds 1 to 16 bytes, so 20 input
            // bytes give 32 and 16 also give 32.
            byte[] result = cipher.doFinal(bytes, 0, len);
            return result;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 解密数据
     *
     * @param bytes 待解密数据
     * @param len  数据长度
     * @return 解密后的数据
     */
    public byte[] decrypt(byte[] bytes, int len) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // len must be a multiple of 16 and the last block must carry valid padding, otherwise
            // doFinal throws.
            byte[] result = cipher.doFinal(bytes, 0, len);
            return result;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 解密数据，末尾不足一个分组的字节被丢弃
     *
     * @param bytes 待解密数据
     * @return 解密后的数据
     */
    public byte[] decryptTrimmed(byte[] bytes) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] result;
            byte[] real = bytes;
            // Drops a partial final block before decrypting, e.g. 37 bytes with a 16-byte block
            // leave 5 over, so only the first 32 are decrypted.
            int left = bytes.length % cipher.getBlockSize();
            if(left > 0){
                real = Arrays.copyOf(bytes,bytes.length - left);
            }
            result = cipher.doFinal(real);
            return result;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[] getKeyBytes() {
        return keyBytes;
    }

    /**
     * Draws a random 128-bit key, giving 16 bytes.
     */
    private byte[] generateKey() {
        KeyGenerator keyGenerator= null;
        try {
            keyGenerator = KeyGenerator.getInstance(ALGORITHM);
        }  catch (NoSuchAlgorithmException e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String errorType = ste.getFileName() + ":" + ste.getLineNumber();
            String errorMessage = e.toString();
            ErrorReporter.report(errorType,errorMessage);
        }
        keyGenerator.init(KEY_SIZE);
        return keyGenerator.generateKey().getEncoded();
    }

    /**
     * Uses a SHA1PRNG instance seeded with seed as the key generator's source of randomness.
     */
    private byte[] generateKeyFromSeed(byte[] seed) {
        KeyGenerator keyGenerator= null;
        SecureRandom secureRandom = null;
        try {
            keyGenerator = KeyGenerator.getInstance(ALGORITHM);
            secureRandom = SecureRandom.getInstance(PRNG_ALGORITHM);
            secureRandom.setSeed(seed);
        }  catch (NoSuchAlgorithmException e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String errorType = ste.getFileName() + ":" + ste.getLineNumber();
            String errorMessage = e.toString();
            ErrorReporter.report(errorType,errorMessage);
        }
        keyGenerator.init(KEY_SIZE, secureRandom);
        return keyGenerator.generateKey().getEncoded();
    }
}
