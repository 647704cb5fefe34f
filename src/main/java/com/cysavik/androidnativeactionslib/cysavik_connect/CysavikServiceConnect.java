/*
 * Fetches a token from another package's bound service over Messenger IPC and reports exactly one
 * result or error to a listener. getCysavikAuthToken stores the listener, binds to the service and
 * arms a TIMEOUT_MILLIS timeout on the handler. Once connected, the client registers its reply
 * Messenger and asks for the token. Replies and the timeout arrive as messages in IncomingHandler,
 * which maps each code to a listener call. Every error path calls destroy, which cancels the
 * timeout, unbinds, and drops the listener and the handler's back-reference so later messages do
 * nothing; the token path leaves teardown to the owner.
 */
package com.cysavik.androidnativeactionslib.cysavik_connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.cysavik.androidnativeactionslib.Logging;

public class CysavikServiceConnect {
    private static final String TAG = "CysavikServiceConnect";
    /**
     * Time allowed from a successful bind to any answer; after it passes, the local timeout
     * message reports UNEXPECTED_ERROR.
     */
    public static final long TIMEOUT_MILLIS = 5000;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final String CYSAVIK_APPLICATION_ID = "com.cysavik";
    public static final String CYSAVIK_CONNECT_SERVICE = "com.cysavik.service.CysavikConnectService";
    /**
     * MSG_GAME_AUTH_TOKEN_VALUE is sent to the service. The *_RECEIVED codes are matched only in
     * IncomingHandler, where 1, 2 and 3 mean service errors even though outgoing messages use 1
     * and 2 for register and unregister; 5 is posted locally as the timeout.
     */
    private static final int MSG_GAME_AUTH_TOKEN_VALUE = 3;
    private static final int MSG_AUTH_TOKEN_RECEIVED = 4;
    private static final String AUTH_TOKEN_VALUE = "AUTH_TOKEN_VALUE";
    private static final int MSG_TIMEOUT_RECEIVED = 5;
    private static final int MSG_NETWORK_ERROR_RECEIVED = 2;
    private static final int MSG_UNEXPECTED_ERROR_RECEIVED = 3;
    private static final int MSG_CYSAVIK_IS_NOT_REGISTERED_ERROR_RECEIVED = 1;
    private Messenger mService = null;
    /**
     * The default Handler constructor binds to the current thread's Looper at field
     * initialisation, so this object must be built on a thread with a Looper, and all replies and
     * the timeout are handled on that thread.
     */
    private IncomingHandler mIncomingHandler = new IncomingHandler(this);
    /**
     * Passed as replyTo so that the service's replies land in mIncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(mIncomingHandler);
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);

            try {
                // Registration goes first because the token request that follows carries no
                // replyTo of its own.
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);

                Message msgGetToken = Message.obtain(null, MSG_GAME_AUTH_TOKEN_VALUE);
                mService.send(msgGetToken);
            } catch (RemoteException e) {
                if (mOnCysavikAuthTokenReceivedListener != null)
                    mOnCysavikAuthTokenReceivedListener.onCysavikAuthTokenError(CysavikConnect.CysavikAuthTokenError.UNEXPECTED_ERROR);
                destroy(true);
            }
            Logging.i(TAG, "remote_service_connected");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing mService before destroy makes doUnbindService skip the unregister message
            // to a service that is already gone.
            mService = null;

            Logging.i(TAG, "Disconnected.");

            if (mOnCysavikAuthTokenReceivedListener != null)
                mOnCysavikAuthTokenReceivedListener.onCysavikAuthTokenError(CysavikConnect.CysavikAuthTokenError.UNEXPECTED_ERROR);

            destroy(true);
        }
    };
    private boolean mIsBound;
    @Nullable
    private Context mContext;
    @Nullable
    private CysavikConnect.OnCysavikAuthTokenReceivedListener mOnCysavikAuthTokenReceivedListener;

    public void getCysavikAuthToken(CysavikConnect.OnCysavikAuthTokenReceivedListener listener, Context context) {
        Logging.i(TAG, "getCysavikAuthToken()");
        // Stored before binding because the connection callbacks and the handler read the listener
        // from this field.
        mOnCysavikAuthTokenReceivedListener = listener;

        if (doBindService(context)) {
            // The timeout is armed only after a successful bind, and destroy removes it.
            mIncomingHandler.sendMessageDelayed(Message.obtain(null, MSG_TIMEOUT_RECEIVED), TIMEOUT_MILLIS);
        } else {
            listener.onCysavikAuthTokenError(CysavikConnect.CysavikAuthTokenError.SERVICE_CONNECTING_ERROR);
            // Nothing was bound, so no unbind is attempted.
            destroy(false);
            Logging.i(TAG, "getCysavikAuthToken() SERVICE_CONNECTING_ERROR");
        }
    }

    /**
     * Repeated calls do no harm: the timeout is already removed, mIsBound is false so there is no
     * second unbind, and the fields are already null. Pass false only when binding never
     * succeeded.
     */
    public void destroy(boolean isCallUnbindService) {
        mIncomingHandler.removeMessages(MSG_TIMEOUT_RECEIVED);
        if (isCallUnbindService) {
            doUnbindService();
        }

        mOnCysavikAuthTokenReceivedListener = null;
        mContext = null;

        // Once this reference is gone, every handler case finds null and ignores late replies, and
        // the static handler no longer keeps this object reachable.
        mIncomingHandler.mCysavikServiceConnect = null;
    }

    private boolean doBindService(Context context) {
        // Kept for the later unbindService call and cleared by destroy.
        this.mContext = context;
        Intent intent = new Intent();
        // The explicit component names the service in the other package; BIND_AUTO_CREATE starts
        // that service if it is not running.
        intent.setComponent(new ComponentName(CYSAVIK_APPLICATION_ID, CYSAVIK_CONNECT_SERVICE));
        if (context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            Logging.d(TAG, "Binding to MessengerService returned true");
            // mIsBound gates doUnbindService, because unbindService throws
            // IllegalArgumentException for a connection that is not bound.
            mIsBound = true;
        } else {
            Logging.d(TAG, "Binding to MessengerService returned false");
            return false;
        }
        return true;
    }

    private void doUnbindService() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    // Asks the service to drop this client before the binding is released.
                    Message msg = Message.obtain(null,
                            MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }
            if (mContext != null) {
                mContext.unbindService(mConnection);
            }
            // Reset so that a repeated call skips both the unregister message and unbindService.
            mIsBound = false;
        }
    }

    /**
     * Static, with a nullable back-reference instead of an implicit outer reference, so that
     * destroy can cut the link.
     */
    private static class IncomingHandler extends Handler {
        @Nullable
        CysavikServiceConnect mCysavikServiceConnect;

        public IncomingHandler(@Nullable CysavikServiceConnect cysavikServiceConnect) {
            this.mCysavikServiceConnect = cysavikServiceConnect;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case checks both the back-reference and the listener, so a message arriving
            // after destroy is dropped. Error cases notify the listener first and then destroy.
            switch (msg.what) {
                case MSG_NETWORK_ERROR_RECEIVED:
                    Logging.i(TAG, "handleMessage() MSG_NETWORK_ERROR_RECEIVED");
                    if (mCysavikServiceConnect != null && mCysavikServiceConnect.mOnCysavikAuthTokenReceivedListener != null) {
                        mCysavikServiceConnect.mOnCysavikAuthTokenReceivedListener.onCysavikAuthTokenError(CysavikConnect.CysavikAuthTokenError.NETWORK_ERROR);
                        mCysavikServiceConnect.destroy(true);
                    }
                    break;
                case MSG_CYSAVIK_IS_NOT_REGISTERED_ERROR_RECEIVED:
                    Logging.i(TAG, "handleMessage() CYSAVIK_IS_NOT_REGISTERED");
                    if (mCysavikServiceConnect != null && mCysavikServiceConnect.mOnCysavikAuthTokenReceivedListener != null) {
                        mCysavikServiceConnect.mOnCysavikAuthTokenReceivedListener.onCysavikAuthTokenError(CysavikConnect.CysavikAuthTokenError.CYSAVIK_IS_NOT_REGISTERED);
                        mCysavikServiceConnect.destroy(true);
                    }
                    break;
                case MSG_UNEXPECTED_ERROR_RECEIVED:
                    Logging.i(TAG, "handleMessage() MSG_UNEXPECTED_ERROR_RECEIVED");
                    if (mCysavikServiceConnect != null && mCysavikServiceConnect.mOnCysavikAuthTokenReceivedListener != null) {
                        mCysavikServiceConnect.mOnCysavikAuthTokenReceivedListener.onCysavikAuthTokenError(CysavikConnect.CysavikAuthTokenError.UNEXPECTED_ERROR);
                        mCysavikServiceConnect.destroy(true);
                    }
                    break;
                case MSG_AUTH_TOKEN_RECEIVED:
                    // getData returns an empty Bundle when the service attached none, so a missing
                    // value reaches the listener as null.
                    String authToken = msg.getData().getString(AUTH_TOKEN_VALUE);
                    Logging.i(TAG, "handleMessage() Received auth token from service");
                    // No destroy here, so the binding and the armed timeout stay in place. The
                    // owner must call destroy after the token arrives, as CysavikConnect does, or
                    // the timeout later reports UNEXPECTED_ERROR.
                    if (mCysavikServiceConnect != null && mCysavikServiceConnect.mOnCysavikAuthTokenReceivedListener != null) {
                        mCysavikServiceConnect.mOnCysavikAuthTokenReceivedListener.onCysavikAuthTokenReceived(authToken);
                    }
                    break;
                case MSG_TIMEOUT_RECEIVED:
                    Logging.i(TAG, "handleMessage() MSG_TIMEOUT_RECEIVED");
                    if (mCysavikServiceConnect != null && mCysavikServiceConnect.mOnCysavikAuthTokenReceivedListener != null) {
                        // A timeout is reported as UNEXPECTED_ERROR; there is no separate timeout
                        // error value.
                        mCysavikServiceConnect.mOnCysavikAuthTokenReceivedListener.onCysavikAuthTokenError(CysavikConnect.CysavikAuthTokenError.UNEXPECTED_ERROR);
                        mCysavikServiceConnect.destroy(true);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
