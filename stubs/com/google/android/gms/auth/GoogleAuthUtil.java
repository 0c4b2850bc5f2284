// Plain stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil, with the two
// members google-api-client-android's GoogleAccountCredential calls. The account signed in through the
// sign-in stand-in (api.signin.GoogleSignIn) gets an OAuth token, kept until clearToken; any other
// account has none.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("BadUsername: " + accountName + " is not signed in");
        }
        SharedPreferences store = GoogleSignIn.store(context);
        String key = "token:" + accountName + ":" + scope;
        String token = store.getString(key, null);
        if (token == null) {
            token = "ya29." + UUID.randomUUID();
            store.edit().putString(key, token).commit();
        }
        return token;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        SharedPreferences store = GoogleSignIn.store(context);
        SharedPreferences.Editor editor = store.edit();
        for (String key : store.getAll().keySet()) {
            if (key.startsWith("token:") && token.equals(store.getString(key, null))) editor.remove(key);
        }
        editor.commit();
    }
}
