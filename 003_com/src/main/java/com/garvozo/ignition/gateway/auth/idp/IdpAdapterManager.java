package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Contains the business logic for creating and managing IdP Adapters.
 * Allows developers to query for Adapters or providers as well as
 * create and remove providers and adapters.
 */
public interface IdpAdapterManager {

    /**
     * Returns a list of available IdP providers and their respecive
     * types and title (pretty name) to use as the title of the provider.
     *
     * @return the immutable list of IdP providers.
     */
    @Nonnull
    ImmutableCollection<Triple<String, String, String>> getAllTypes();

    /**
     * Returns a list of all the existing IdP Adapter configs on the system.
     *
     * @return an immutable list of all the IdP Adapter configs
     */
    @Nonnull
    ImmutableCollection<IdpAdapterMeta> getAllConfigs();

    /**
     * Get IdP Adapter configs by name
     *
     * @return the IdpAdapterConfig with the given name if it exists
     */
    @Nonnull
    Optional<IdpAdapterConfig> getConfig(@Nonnull String name);

    /**
     * Adds a new IdP Adapter provider configuration.
     *
     * @throws IdpAdapterManagerException thrown if the config cannot be added
     */
    void addConfig(@Nonnull IdpAdapterConfig config) throws IdpAdapterManagerException;

    /**
     * Updates an IdP Adapter provider configuration.
     *
     * @throws IdpAdapterManagerException thrown if the config cannot be updated
     */
    void updateProviderConfig(@Nonnull String name, @Nonnull IdpAdapterConfig config) throws IdpAdapterManagerException;

    /**
     * Removes an existing IdP Adapter configuration using the config name.
     *
     * @throws IdpAdapterManagerException thrown if the config cannot be removed.
     */
    void removeProviderConfig(@Nonnull String name) throws IdpAdapterManagerException;

    /**
     * Generates the URI that will be used to initiate the Web Authentication Request.
     *
     * @throws IdpAdapterManagerException thrown if a problem is encountered when building the URI.
     */
    @Nonnull
    URI generateWebAuthRequestUri(
        @Nonnull String name,
        @Nonnull URI returnUri,
        @Nonnull WebAuthState.Builder stateBuilder,
        boolean requestPost,
        boolean offline) throws IdpAdapterManagerException;

    /**
     * Generated the URI that will be used to initiate a Logout/End Session request.
     *
     * @throws IdpAdapterManagerException thrown if a problem is encountered when building the URI.
     */
    @Nonnull
    URI generateLogoutRequestUri(
        @Nonnull String name,
        @Nonnull URI returnUri,
        @Nonnull WebAuthState.Builder stateBuilder,
        @Nullable String idTokenString,
        boolean requestPost) throws IdpAdapterManagerException;

    /**
     * Creates a session based on the supplied parameters.
     *
     * @return the new {@link WebAuthSession} instance
     */
    @Nonnull
    WebAuthSession createSession(@Nullable String securityLevelName, @Nonnull ImmutableCollection<String> userAuthorities);

    /**
     * Searches the underlying user attribute for users whose attribute
     * value contains the query string.
     *
     * @return the set of users found to contain the query string
     */
    @Nonnull
    ImmutableCollection<String> search(@Nonnull String name, @Nonnull UserAttribute attribute, @Nonnull String query);

    /**
     * Bus on which configuration change events are posted for subscribers.
     */
    @Nonnull
    EventBus getEventBus();

}
