/*
 * A wrapper holding a single token string, with a no-argument constructor.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class TokenModel {
    public String Token;

    public TokenModel() {
    }

}
