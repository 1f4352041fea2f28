package com.galvano.platform.account.core;

import com.galvano.platform.AuthType;

/**
 * A sign-in provider that the game enables, with the id the provider knows the game by.
 */
public interface AuthProvider {
    /**
     * Joyple.getAuthProvider returns the first registered provider with this type.
     */
    AuthType getAuthType();

    String getAuthProviderId();
}
