// Plain stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn. No
// Google account service here: the account chosen on the sign-in screen (the result intent's
// AccountManager.KEY_ACCOUNT_NAME) is signed in and kept in the app's private preferences until sign-out;
// GoogleAuthUtil gives it a token.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = store(context);
        String email = store.getString("email", null);
        if (email == null) return null;
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String scope : store.getStringSet("scopes", new LinkedHashSet<>())) scopes.add(new Scope(scope));
        return new GoogleSignInAccount(email, scopes);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            // 12501: the user left the sign-in screen
            return Tasks.forException(new ApiException(new Status(12501, "Sign in cancelled")));
        }
        ArrayList<String> scopes = data.getStringArrayListExtra(GoogleSignInClient.EXTRA_SCOPES);
        Set<String> granted = new LinkedHashSet<>();
        if (scopes != null) granted.addAll(scopes);
        // the result carries no context: the account is kept for the app's process
        Context app = ActivityThread.currentApplication();
        store(app).edit().putString("email", email).putStringSet("scopes", granted).commit();
        return Tasks.forResult(getLastSignedInAccount(app));
    }
}
