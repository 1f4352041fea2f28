/*
 * Pairs the FACEBOOK auth type with the Facebook app id given to the constructor, which
 * getAuthProviderId returns unchanged.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.AuthType;

public class AuthProviderFacebook implements AuthProvider {

    private String _facebookAppId;

    public AuthProviderFacebook(String facebookAppId) {
        this._facebookAppId = facebookAppId;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    @Override
    public String getAuthProviderId() {
        return this._facebookAppId;
    }
}
