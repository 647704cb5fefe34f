/*
 * Checks that the StringCipher from CysavikConnect.getCipher turns text into other text and back
 * under the same seed, and what a cipher from another seed returns.
 */
package com.cysavik.androidnativeactionslib.security;

import android.util.Base64;

import com.cysavik.androidnativeactionslib.cysavik_connect.CysavikConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class StringCipherTest {

    @Test
    public void decryptsWhatItsKeyEncryptedAndGivesOtherTextBack() {
        StringCipher cipher = new CysavikConnect().getCipher(12345);
        String encrypted = cipher.encrypt("secret token");
        assertNotEquals("secret token", encrypted);
        // Base64.decode throws IllegalArgumentException on bad input, so this checks that encrypt
        // gives unwrapped Base64.
        Base64.decode(encrypted, Base64.NO_WRAP);
        assertEquals("secret token", cipher.decrypt(encrypted));

        // With a different seed decrypt does not give the plaintext; the encrypted text comes back
        // unchanged.
        assertEquals(encrypted, new CysavikConnect().getCipher(67890).decrypt(encrypted));
    }
}
