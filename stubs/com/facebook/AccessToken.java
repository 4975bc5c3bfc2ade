package com.facebook;

/**
 * Stand-in for the Facebook SDK (sign-in and share service), which cannot be reached here:
 * the token of one sign-in.
 */
public final class AccessToken {
    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
