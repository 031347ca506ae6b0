// Stand-in for com.facebook.AccessToken (Facebook SDK, not on Maven Central): the token the login
// page gave.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
