package com.garvozo.ignition.gateway.mail;

import com.garvozo.ignition.gateway.config.ExtensionPointManager;
import com.garvozo.ignition.gateway.mail.smtp.AbstractEmailProfileExtensionPoint;

import java.util.Collection;
import java.util.Optional;

/**
 * This interface expands {@link ExtensionPointManager} to provide email-profile specific behaviors.
 */
public interface EmailProfileManager extends
                                     ExtensionPointManager<AbstractEmailProfileExtensionPoint<?>> {

    /**
     * Get a copy of all email profiles managed by the email profile manager.
     *
     * @return a copy of all email profiles managed by this manager.
     */
    Collection<? extends EmailProfile.Managed> getProfiles();

    /**
     * Find the email profile that corresponds to the provided {@code name}, if it exists.
     *
     * @param name the name of the profile to retrieve
     * @return Optional containing the profile, or empty optional, if a profile by the specified name does not exist.
     */
    Optional<? extends EmailProfile.Managed> getProfile(String name);
}
