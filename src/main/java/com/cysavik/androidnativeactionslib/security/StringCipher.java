/*
 * Encrypts and decrypts strings with one secret key, producing Base64 text of the cipher output
 * over UTF-8 bytes. Each constructor builds one encrypting and one decrypting Cipher for the key's
 * algorithm, and every later call reuses both.
 */
package com.cysavik.androidnativeactionslib.security;

import android.util.Base64;

import com.cysavik.androidnativeactionslib.Logging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class StringCipher {

    private Cipher ecipher;
    private Cipher dcipher;

    /**
     * Checked exceptions from key setup are rethrown as IllegalArgumentException carrying only the
     * message, so CysavikConnect.getCipher declares just that one type.
     */
    public StringCipher(byte[] key) throws IllegalArgumentException {
        try {
            updateSecretKey(new DESSecretKey(key));
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public StringCipher(SecretKey secretKey) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        updateSecretKey(secretKey);
    }

    private void updateSecretKey(SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // getInstance with only the algorithm name takes the provider's default mode and padding,
        // so both ends must resolve to the same transformation.
        ecipher = Cipher.getInstance(key.getAlgorithm());
        dcipher = Cipher.getInstance(key.getAlgorithm());
        ecipher.init(Cipher.ENCRYPT_MODE, key);
        dcipher.init(Cipher.DECRYPT_MODE, key);
    }

    public String encrypt(String str) {
        try {
            byte[] utf8 = str.getBytes("UTF8");
            // doFinal returns the Cipher to its initialised state, so the same instance serves the
            // next call. Cipher is not thread-safe, so one StringCipher should not be used by
            // several threads at once without locking.
            byte[] enc = ecipher.doFinal(utf8);
            // NO_WRAP keeps the Base64 text on a single line with no line breaks.
            return Base64.encodeToString(enc, Base64.NO_WRAP);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            Logging.d(StringCipher.class.getName(), e.getLocalizedMessage(), e);
        }
        // On failure the exception is logged and the input string itself is returned.
        return str;
    }

    public String decrypt(String str) {
        try {
            byte[] dec = Base64.decode(str, Base64.NO_WRAP);
            byte[] utf8 = dcipher.doFinal(dec);
            return new String(utf8, "UTF8");
        } catch (IllegalBlockSizeException | BadPaddingException | IOException e) {
            Logging.d(StringCipher.class.getName(), e.getLocalizedMessage(), e);
        }
        // Likewise, if decryption fails, the input string comes back instead of an exception.
        return str;
    }

}
