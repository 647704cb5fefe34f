/*
 * Supplies a token to a listener, first from the device account store and otherwise from a remote
 * service. getCysavikAuthToken looks at the first account of type CYSAVIK_ACCOUNT. If that account
 * holds a cached token, it decrypts it with a cipher keyed from the account's hash code and
 * answers at once. If nothing is cached, it creates a CysavikServiceConnect and relays that
 * object's single result. The mCysavikServiceConnect field is the only state: it is non-null while
 * a service request is pending, which is what isWorking reports, and it is cleared on success,
 * error or destroy.
 */
package com.cysavik.androidnativeactionslib.cysavik_connect;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.cysavik.androidnativeactionslib.Logging;
import com.cysavik.androidnativeactionslib.security.StringCipher;

import java.nio.ByteBuffer;

public class CysavikConnect {

    public static final String CYSAVIK_ACCOUNT = "com.cysavik.messenger";
    public static final String AUTH_TOKEN_TYPE = "Public cysavik";

    private static final String TAG = "CysavikConnect";

    //key for cipher
    private static final int KEY_LENGTH = 8;
    private CysavikServiceConnect mCysavikServiceConnect;

    public void getCysavikAuthToken(final OnCysavikAuthTokenReceivedListener listener, Context context) {
        // A cached token answers the listener synchronously, and no service is bound.
        if (getAuthTokenFromAccountManager(listener, context)) return;

        mCysavikServiceConnect = new CysavikServiceConnect();
        mCysavikServiceConnect.getCysavikAuthToken(new OnCysavikAuthTokenReceivedListener() {
            @Override
            public void onCysavikAuthTokenReceived(String authToken) {
                listener.onCysavikAuthTokenReceived(authToken);

                // The service side does not tear itself down after delivering a token, so the
                // binding is released here, after the listener has run.
                destroy();
            }

            @Override
            public void onCysavikAuthTokenError(CysavikAuthTokenError error) {
                // CysavikServiceConnect destroys itself on every error path
                mCysavikServiceConnect = null;
                listener.onCysavikAuthTokenError(error);
            }
        }, context);
    }

    public boolean isWorking() {
        return mCysavikServiceConnect != null;
    }

    public void destroy() {
        if (mCysavikServiceConnect != null) {
            mCysavikServiceConnect.destroy(true);
            mCysavikServiceConnect = null;
        }
    }

    /**
     * Only the first account returned for the type is consulted. peekAuthToken reads the cached
     * value without prompting, and a null or empty result returns false so the caller falls back
     * to the service.
     */
    private boolean getAuthTokenFromAccountManager(OnCysavikAuthTokenReceivedListener listener, Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account cysavikAccount = null;
        for (Account account : accountManager.getAccountsByType(CYSAVIK_ACCOUNT)) {
            cysavikAccount = account;
            break;
        }
        if (cysavikAccount != null) {
            String encryptedAuthToken = accountManager.peekAuthToken(cysavikAccount, AUTH_TOKEN_TYPE);
            Logging.i(TAG, "getAuthTokenFromAccountManager() encryptedAuthToken peeked");
            if (!TextUtils.isEmpty(encryptedAuthToken)) {
                // The key comes from this account's hashCode, so decryption only recovers the
                // token if it was stored under the same value.
                StringCipher stringCipher = getCipher(cysavikAccount.hashCode());
                String authToken = stringCipher.decrypt(encryptedAuthToken);
                Logging.i(TAG, "getAuthTokenFromAccountManager() authToken decrypted");
                listener.onCysavikAuthTokenReceived(authToken);
                return true;
            }
        }
        return false;
    }

    public StringCipher getCipher(int hashCode) throws IllegalArgumentException {
        // putInt writes the four big-endian bytes of the int at the start of the eight-byte buffer
        // and leaves the rest zero; for hashCode 0x01020304 the key bytes are 01 02 03 04 00 00 00
        // 00.
        byte[] key = ByteBuffer.allocate(KEY_LENGTH).putInt(hashCode).array();
        return new StringCipher(key);
    }

    public enum CysavikAuthTokenError {
        /**
         * problems with service connection. retry should solve it
         */
        SERVICE_CONNECTING_ERROR,
        /**
         * sign in cysavik and try again
         */
        CYSAVIK_IS_NOT_REGISTERED,
        /**
         * try again later
         */
        NETWORK_ERROR,
        /**
         * try again later
         */
        UNEXPECTED_ERROR
    }

    public interface OnCysavikAuthTokenReceivedListener {
        void onCysavikAuthTokenReceived(String token);

        void onCysavikAuthTokenError(CysavikAuthTokenError error);
    }
}
