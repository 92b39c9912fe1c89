/*
 * Encrypts a known text with AES/ECB/PKCS5Padding, using the key held as hex in the blob_key
 * string resource. The result is stored in a longer buffer, and BlobDecoder, once init has read
 * the same setting, must decrypt the right length back to the text. Sixteen arbitrary bytes must
 * decode to null.
 */
package com.kk.union.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.kk.union.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** A blob encoded with the blob_key setting reads back as its text; other bytes give null. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlobDecoderTest {

    @Test
    public void decodesBlobsOfTheSettingsKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The string is read as hex, two characters per key byte; with an odd length the last
        // character is dropped because the length is halved with floor division.
        String hex = context.getString(R.string.blob_key);
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            // Each pair is parsed in base 16 and cast to a byte, so a pair such as ff becomes 255
            // and then -1.
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] blob = cipher.doFinal("春眠不觉晓".getBytes(StandardCharsets.UTF_8));
        // The buffer is 7 bytes longer than the ciphertext, with zeros at the end, so decode must
        // use its length argument rather than the array length.
        byte[] stored = new byte[blob.length + 7];
        System.arraycopy(blob, 0, stored, 0, blob.length);

        BlobDecoder.init(context);
        assertEquals("春眠不觉晓", BlobDecoder.decode(stored, blob.length));
        // Sixteen bytes make exactly one AES block, yet these do not decode to a text, so decode
        // returns null.
        assertNull(BlobDecoder.decode(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, 16));
    }
}
