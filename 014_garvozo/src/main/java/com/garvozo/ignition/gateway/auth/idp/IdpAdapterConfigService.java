package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Defines the service for managing IDP Adapter configurations.
 */
public interface IdpAdapterConfigService {

    /**
     * Gets the configuration objects for all the configured IDP Adapters.
     *
     * @return The IDP Adapter configuration objects, organized by the IDP Adapter name.
     */
    @Nonnull
    ImmutableMap<String, IdpAdapterConfig> getAll();

    /**
     * Fetches a specific IDP Adapter configuration object based on the IDP Adapter's name.
     *
     * @param name The name of the IDP Adapter to get.
     * @return An {@link Optional} containing the config, if it was found.
     */
    @Nonnull
    Optional<IdpAdapterConfig> get(@Nonnull String name);

    /**
     * Creates a new IDP Adapter configuration.
     *
     * @param config The IDP Adapter config to add.
     * @throws NameCollisionException Thrown if an IDP Adapter with the provided name already exists.
     */
    void add(@Nonnull IdpAdapterConfig config) throws NameCollisionException;

    /**
     * Updates the IDP Adapter with the provided name using the new provided configuration.
     *
     * @param name The name of the IDP Adapter configuration to update.
     * @param config The IDP Adapter configuration to update the IDP Adapter with.
     * @throws NameCollisionException Thrown if an IDP Adapter with the request name already exists.
     * @throws NotFoundException Thrown if the IDP Adapter being updated doesn't exist.
     */
    void update(@Nonnull String name, @Nonnull IdpAdapterConfig config) throws NameCollisionException, NotFoundException;

    /**
     * Removes the IDP Adapter configuration with the provided name.
     *
     * @param name The name of the IDP Adapter to remove.
     * @throws NotFoundException Thrown if the IDP Adapter being removed doesn't exist.
     */
    void remove(@Nonnull String name) throws NotFoundException;

    /**
     * Gets the service's event bus used for signaling configuration changes.
     * @return The service's event bus.
     */
    @Nonnull
    EventBus getEventBus();

    /**
     * Checked and carries no message, so a caller reporting the clash must supply the conflicting
     * name itself. Raised by add when the new config's name is already taken, and by update when
     * the requested name is already in use.
     */
    class NameCollisionException extends Exception {}

    /**
     * Like NameCollisionException, this has no message or fields. Raised by update and remove when
     * no configuration exists under the given name.
     */
    class NotFoundException extends Exception {}

}
