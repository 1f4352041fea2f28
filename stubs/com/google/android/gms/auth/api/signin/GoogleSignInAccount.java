/*
 * Stand-in for Google Play services' GoogleSignInAccount: the signed-in account's id and, when the
 * sign-in asked for one, its id token from standin.IdentityProviders.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
