package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.util.Platform;
import com.sun.security.auth.module.NTSystem;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Represents an AD/SSO authentication challenge. This is used to authenticate the
 * domain user against the external authentication mechanism.
 */
public record ADSSOAuthChallenge(@NonNull String username, @NonNull String domain) implements AuthChallenge {

    public static final String DOMAIN_KEY = "domain";

    public ADSSOAuthChallenge {
        Objects.requireNonNull(username);
        Objects.requireNonNull(domain);
    }

    @Override
    public String getActor() {
        return username();
    }

    /**
     * Returns an {@link ADSSOAuthChallenge} derived from the system's current user, or
     * {@code null} if this platform is incapable of generating one.
     *
     * @see Platform#getCurrent()
     */
    public static @Nullable ADSSOAuthChallenge ofLocalSystem() {
        // NTSystem is only used on Windows, so every other platform returns null before it is
        // touched.
        if (Platform.getCurrent().getOperatingSystem() != Platform.OperatingSystem.Windows) {
            return null;
        }

        var system = new NTSystem();
        // Both values must be non-null or the compact constructor throws NullPointerException.
        return new ADSSOAuthChallenge(system.getName(), system.getDomain());
    }
}
