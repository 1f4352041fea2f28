/*
 * Pairs the GOOGLE auth type with the server client id given to the constructor, which
 * getAuthProviderId hands back as is.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.AuthType;

public class AuthProviderGoogle implements AuthProvider {

    private String _serverClientId;

    public AuthProviderGoogle(String serverClientId) {
        this._serverClientId = serverClientId;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.GOOGLE;
    }

    @Override
    public String getAuthProviderId() {
        return this._serverClientId;
    }
}
