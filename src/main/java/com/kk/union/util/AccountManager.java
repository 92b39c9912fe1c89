/*
 * Keeps one process-wide receiver on the local broadcast bus and fans each account action out to
 * the registered listeners. Screens call getInstance, then addListener and removeListener around
 * their lifetime. The receiver is registered once, in the constructor, and nothing in this class
 * unregisters it.
 */
package com.kk.union.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners of the account broadcasts that the login and user-info screens send: a
 * login, a logout, a change of the user's info. Each listener gets the stored login type.
 */
public class AccountManager {

    private static final String ACTION_LOGIN = "com.kk.union.action.broadcast_param_login_success_getuserinfo";
    private static final String ACTION_LOGOUT = "com.kk.union.action.broadcast_broadcast_logout";
    private static final String ACTION_UPDATE = "com.kk.union.action.broadcast_update_userinfo";

    private static AccountManager instance;

    private final Context context;
    private final List<AccountListener> listeners = new ArrayList<AccountListener>();

    public interface AccountListener {
        void onLogin(String loginType);

        void onLogout(String loginType);

        void onAccountChanged(String loginType);
    }

    /**
     * Stores the application context rather than the caller's, so the long-lived singleton holds
     * no activity.
     */
    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context.getApplicationContext());
        }
        return instance;
    }

    private AccountManager(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOGIN);
        filter.addAction(ACTION_LOGOUT);
        filter.addAction(ACTION_UPDATE);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The login type is read from AppSettings at each broadcast, so every listener
                // sees its value at that moment.
                String loginType = AppSettings.getLoginType(context);
                // Iterates over a copy, so a listener may add or remove listeners from inside its
                // callback without a ConcurrentModificationException.
                for (AccountListener listener : new ArrayList<AccountListener>(listeners)) {
                    if (ACTION_LOGIN.equals(intent.getAction())) {
                        listener.onLogin(loginType);
                    } else if (ACTION_LOGOUT.equals(intent.getAction())) {
                        listener.onLogout(loginType);
                    } else {
                        // Only the update action reaches this branch, since the filter admits just
                        // the three actions.
                        listener.onAccountChanged(loginType);
                    }
                }
            }
        }, filter);
    }

    public void addListener(AccountListener listener) {
        // A listener that is already present (by equals) is not added again, so it is called once
        // per broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }
}
