/*
 * Wraps another AuthChallenge as actual and forwards getActor to it unchanged.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.user.AuthChallenge;

public record PasswordExpirationBypass(AuthChallenge actual) implements AuthChallenge {

    @Override
    public String getActor() {
        return actual.getActor();
    }
}
