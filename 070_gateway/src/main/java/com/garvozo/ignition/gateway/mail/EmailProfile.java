package com.garvozo.ignition.gateway.mail;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

import java.util.Optional;

/**
 * Basic interface for an email profile. An email profile is a send-only connection to an email server. At a minimum,
 * it supports sending a single {@link EmailMessage}. Profiles in Ignition must support the following lifecycle events:
 *
 * <ul>
 *   <li>Profile instantiation from configuration via {@link EmailProfileType}.</li>
 *   <li>Profile startup executed during gateway startup, being added to the system via the UI, or by enabling a
 *   profile via the UI.</li>
 *   <li>Profile shutdown executed during gateway shutdown, being removed from the system, or by disabling a profile.
 *   </li>
 * </ul>
 *
 * All profile types support being configured in the gateway UI and existing in a disabled state. This may be useful
 * in creating new profiles or debugging existing ones. Code that interacts with a profile must handle the case that
 * a profile exists with a disabled status.
 */
public interface EmailProfile {

    /**
     * This interface represents the full lifecycle of an email profile.
     */
    interface Lifecycle extends EmailProfile {

        /**
         * Executed during gateway startup, being added to the system via the UI, or by enabling a profile via the UI.
         * Implementation should do heavy tasks only in this method, not within the constructor or {@link
         * #sendEmail} method.
         */
        void startup();

        /**
         * Executed during gateway shutdown, being removed from the system, or by disabling a profile.
         */
        void shutdown();
    }

    /**
     * This interface is for profiles that are backed by a stored configuration resource.
     */
    interface Managed extends EmailProfile {

        /**
         * Get the {@link DecodedResource} that holds the configuration for this profile. This is occasionally useful for
         * retrieving profile name and type data.
         *
         * @return The decoded resource corresponding this the configuration for this profile.
         */
        DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> getDecodedResource();

        /**
         * Return the name of the profile.
         *
         * @return the name of the profile, as defined in the database {@code resource} table.
         */
        default String getName() {
            // Read from the decoded resource on every call, so it follows whatever resource the
            // implementation currently returns.
            return getDecodedResource().name();
        }

        /**
         * Return the type name for this profile, as defined in the database {@code resource} table.
         *
         * @return the type name for this profile.
         */
        default String getProfileType() {
            // The type comes from the config inside the resource, not from the implementing class.
            return getDecodedResource().config().type();
        }
    }

    /**
     * Sends an email using the configuration and state of this profile.
     *
     * <p>Calling code should not assume that profiles will be up-to-date with recent configuration changes. As such,
     * config data like the recipient list should be provided in the message passed to the send method. Whether or not
     * the underlying impl supports multiple recipients in a single send is an implementation detail.</p>
     *
     * @param message The message to be emailed.
     * @throws Exception In the event that sending the email fails.
     */
    void sendEmail(EmailMessage message) throws Exception;

    /**
     * Return a reference to this profile instance as a {@code SmtpEmailProfile}.
     *
     * @return a reference to this profile instance as a {@code SmtpEmailProfile}, or empty.
     */
    default Optional<? extends SmtpEmailProfile> getAsSmtpEmailProfile() {
        // Empty by default; only profiles that override this expose the SMTP view, so callers must
        // handle the empty case.
        return Optional.empty();
    }

}
