/*
 * Stand-in for the Cysavik app (package com.cysavik), a sign-in service that can't be had here.
 * It installs itself into Robolectric's Android, keeps a signed-in user's account and encrypted
 * token in the AccountManager the way the library reads them, and answers the library's messages
 * from its bound service com.cysavik.service.CysavikConnectService.
 */
package com.cysavik;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cysavik.androidnativeactionslib.cysavik_connect.CysavikConnect;
import com.cysavik.androidnativeactionslib.cysavik_connect.CysavikServiceConnect;

import static org.robolectric.Shadows.shadowOf;

public class CysavikAppStub {

    /** How the service answers a token request: from its state, as offline, as failing, or not at all. */
    public enum Mode { ONLINE, OFFLINE, FAILING, SILENT }

    private static final int MSG_GAME_AUTH_TOKEN_VALUE = 3;
    private static final int MSG_AUTH_TOKEN = 4;
    private static final int MSG_NOT_REGISTERED = 1;
    private static final int MSG_NETWORK_ERROR = 2;
    private static final int MSG_UNEXPECTED_ERROR = 3;

    public static final ComponentName SERVICE = new ComponentName(
            CysavikServiceConnect.CYSAVIK_APPLICATION_ID, CysavikServiceConnect.CYSAVIK_CONNECT_SERVICE);

    private final Application application;
    public Mode mode = Mode.ONLINE;
    /** The client that registered with the service, null when none is registered. */
    public Messenger client;
    private String token;

    public CysavikAppStub(Application application) {
        this.application = application;
        PackageInfo info = new PackageInfo();
        info.packageName = CysavikServiceConnect.CYSAVIK_APPLICATION_ID;
        shadowOf(application.getPackageManager()).installPackage(info);
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == CysavikServiceConnect.MSG_REGISTER_CLIENT) {
                    client = msg.replyTo;
                } else if (msg.what == CysavikServiceConnect.MSG_UNREGISTER_CLIENT) {
                    client = null;
                } else if (msg.what == MSG_GAME_AUTH_TOKEN_VALUE) {
                    answerTokenRequest();
                }
            }
        });
        shadowOf(application).setComponentNameAndServiceForBindService(SERVICE, service.getBinder());
    }

    /**
     * Signs a user in: the account is added, and with storeToken its token is stored encrypted, as
     * the library reads it; otherwise only the service serves the token.
     */
    public void signIn(String user, String token, boolean storeToken) {
        this.token = token;
        Account account = new Account(user, CysavikConnect.CYSAVIK_ACCOUNT);
        AccountManager accountManager = AccountManager.get(application);
        accountManager.addAccountExplicitly(account, null, null);
        if (storeToken) {
            String encrypted = new CysavikConnect().getCipher(account.hashCode()).encrypt(token);
            accountManager.setAuthToken(account, CysavikConnect.AUTH_TOKEN_TYPE, encrypted);
        }
    }

    private void answerTokenRequest() {
        if (client == null || mode == Mode.SILENT) return;
        Message reply;
        if (mode == Mode.OFFLINE) {
            reply = Message.obtain(null, MSG_NETWORK_ERROR);
        } else if (mode == Mode.FAILING) {
            reply = Message.obtain(null, MSG_UNEXPECTED_ERROR);
        } else if (token == null) {
            reply = Message.obtain(null, MSG_NOT_REGISTERED);
        } else {
            reply = Message.obtain(null, MSG_AUTH_TOKEN);
            Bundle data = new Bundle();
            data.putString("AUTH_TOKEN_VALUE", token);
            reply.setData(data);
        }
        try {
            client.send(reply);
        } catch (RemoteException e) {
            client = null;
        }
    }
}
