/*
 * The DES SecretKey that StringCipher(byte[] key) builds from the 8 key bytes that
 * CysavikConnect.getCipher makes; its raw encoding is those bytes.
 */
package com.cysavik.androidnativeactionslib.security;

import javax.crypto.spec.SecretKeySpec;

public class DESSecretKey extends SecretKeySpec {

    public DESSecretKey(byte[] key) {
        super(key, "DES");
    }
}
