// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth, not on Maven Central):
// makes a credential from a Google ID token (or, without one, the access token).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken);
    }
}
