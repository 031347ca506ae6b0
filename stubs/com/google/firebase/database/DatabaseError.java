// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not on
// Maven Central). The in-memory database never fails, so none is ever delivered.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {}
}
