// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not on Maven Central): an
// account of the FirebaseAuth stand-in, known by its unique uid.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
