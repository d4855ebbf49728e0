package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.entity.forum.Account;

/**
 * Each forum account's stored user name and password; null removes one.
 */
public final class CredentialStore {

    private final Context context;

    public CredentialStore(Context context) {
        this.context = context;
    }

    public String getUsername(Account account) {
        return preferences(account).getString("username", null);
    }

    public String getPassword(Account account) {
        return preferences(account).getString("password", null);
    }

    public void setUsername(Account account, String username) {
        preferences(account).edit().putString("username", username).apply();
    }

    public void setPassword(Account account, String password) {
        preferences(account).edit().putString("password", password).apply();
    }

    private SharedPreferences preferences(Account account) {
        return context.getSharedPreferences("forum_account_" + account.moduleId, Context.MODE_PRIVATE);
    }
}
