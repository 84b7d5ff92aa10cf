package com.garvozo.ignition.common.user;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Represents an authentication challenge using a badge number and optional pin from the client.
 *
 * @see SimpleAuthChallenge
 * @see ADSSOAuthChallenge
 */
public record BadgeAuthChallenge(@NonNull String badge, @Nullable String secret) implements AuthChallenge {

    public BadgeAuthChallenge {
        // Blank covers null, empty and whitespace-only badges, all rejected here.
        if (StringUtils.isBlank(badge)) throw new IllegalArgumentException("Badge cannot be blank");
    }

    @Override
    public String getActor() {
        return badge();
    }

    public boolean hasSecret() {
        // An empty string still counts as a secret; only null means no pin was given.
        return secret != null;
    }
}
