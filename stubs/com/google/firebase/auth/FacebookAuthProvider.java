// Stand-in for com.google.firebase.auth.FacebookAuthProvider (Firebase Auth, not on Maven Central):
// makes a credential from a Facebook access token.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken);
    }
}
