/*
 * The DES SecretKey that StringCipher(byte[] key) builds from the 8 key bytes that
 * CysavikConnect.getCipher makes; its raw encoding is those bytes.
 */
package com.cysavik.androidnativeactionslib.security;

import javax.crypto.SecretKey;

public class DESSecretKey implements SecretKey {

    private final byte[] key;

    public DESSecretKey(byte[] key) {
        this.key = key.clone();
    }

    @Override
    public String getAlgorithm() {
        return "DES";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    /**
     * A copy each time: the cipher clears the array it is handed once it has read the key.
     */
    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}
