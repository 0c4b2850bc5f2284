// Plain stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException: the token
// request failed (google-api-client-android's GoogleAccountCredential catches it).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
