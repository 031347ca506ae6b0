// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth, not on Maven Central): a
// provider's token, which FirebaseAuth.signInWithCredential maps to an account.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
