// Stand-in for the Google sign-in client, over the device's com.google accounts (AccountManager).
// Silent sign-in gives the account last chosen if it is still on the device, else the only
// com.google account when there is exactly one, else fails with status 4; after revokeAccess it
// fails with 4 until an account is chosen again. The sign-in intent is Android's account chooser.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null,
                new String[]{GoogleSignIn.ACCOUNT_TYPE}, null, null, null, null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        if (!GoogleSignIn.prefs(context).getBoolean(GoogleSignIn.KEY_REVOKED, false)) {
            Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleSignIn.ACCOUNT_TYPE);
            String last = GoogleSignIn.prefs(context).getString(GoogleSignIn.KEY_ACCOUNT, null);
            for (Account a : accounts) {
                if (a.name.equals(last))
                    return Task.forResult(new GoogleSignInAccount(a.name));
            }
            if (accounts.length == 1)
                return Task.forResult(new GoogleSignInAccount(accounts[0].name));
        }
        return Task.forException(new ApiException(4));
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.prefs(context).edit().remove(GoogleSignIn.KEY_ACCOUNT)
                .putBoolean(GoogleSignIn.KEY_REVOKED, true).apply();
        return Task.forResult(null);
    }
}
