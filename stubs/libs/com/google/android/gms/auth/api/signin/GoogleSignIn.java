// Stand-in for Google sign-in's entry point: the client over the device's com.google accounts,
// and the account chooser's result read as the signed-in account (no account: status 12501).
// The chosen account is remembered in the prefs "gms_signin".
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    static final String KEY_ACCOUNT = "account";
    static final String KEY_REVOKED = "revoked";
    private static Context appContext;

    private GoogleSignIn() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gms_signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty())
            return Task.forException(new ApiException(12501));
        if (appContext != null)
            prefs(appContext).edit().putString(KEY_ACCOUNT, name).putBoolean(KEY_REVOKED, false).apply();
        return Task.forResult(new GoogleSignInAccount(name));
    }
}
