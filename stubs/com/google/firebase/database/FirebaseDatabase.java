// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not on
// Maven Central): one in-memory database for the process. getReference().removeValue() empties it.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }
}
