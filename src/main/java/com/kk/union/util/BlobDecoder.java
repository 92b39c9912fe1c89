package com.kk.union.util;

import android.content.Context;

import com.kk.union.R;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the AES blocks of the content databases' blobs and of encoded server replies into
 * UTF-8 text. The key is the app setting R.string.blob_key (hex), read once by init.
 */
public class BlobDecoder {

    private static AesCipher cipher;

    public static void init(Context context) {
        cipher = new AesCipher(hexToBytes(context.getString(R.string.blob_key)));
    }

    /**
     * Decodes the first len bytes, a whole number of blocks. Returns null when init has not run
     * or the bytes are not blocks of that key.
     */
    public static String decode(byte[] data, int len) {
        if (cipher == null || data == null) {
            return null;
        }
        try {
            return new String(cipher.decrypt(data, len), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger2.logError();
            return null;
        }
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
