// Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth, not on Maven Central): the result
// of a successful sign-in or sign-up.
package com.google.firebase.auth;

public class AuthResult {
}
