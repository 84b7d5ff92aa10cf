package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.config.CategorizedProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Set;
import java.util.concurrent.Future;

/**
 * Internal interface for objects that manage authentication profiles for a gateway.
 */
public interface UserSourceManager extends ExtensionPointManager {

    /**
     * Profiles receive this manager in startup and can reach the gateway context through it.
     */
    public GatewayContext getGatewayContext();

    /**
     * Gets a single configuration.
     *
     * @param profileId the configuration's id
     * @return the configuration, or null if it cannot be found
     */
    public UserSourceProfile getProfile(long profileId);

    /**
     * Gets a single configuration.
     *
     * @param profileName the configuration's name
     * @return the configuration, or null if it cannot be found
     */
    public UserSourceProfile getProfile(String profileName);

    /**
     * Registers a user source profile type.
     *
     * @param profileType the profile type to add
     * @throws Exception general exception while adding the type
     */
    public void addUserSourceProfileType(UserSourceProfileType profileType) throws Exception;

    /**
     * Register user properties.
     */
    void registerUserProperties(CategorizedProperty<?>... propertyKeys);

    /**
     * Get all registered user properties - useful for building UI
     */
    Set<CategorizedProperty<?>> getRegisteredUserProperties();


    /**
     * Looks up by name, while registration takes the property objects themselves.
     */
    Property<?> findUserProperty(String name);

    /**
     * Register ContactTypes to allow for the framework to be able to deserialize custom to stored contact types.
     */
    void registerContactType(ContactType contactType);

    /**
     * Find the registered contact type for use in creating contact structure from persisted data
     */
    ContactType findContactType(String typeName);

    /**
     * Returns a Future, so the caller decides whether to wait for the notification about that user
     * id to finish.
     */
    Future<?> notifyUserAltered(long userId);

    /**
     * Get all registered contact types - useful for building UI
     */
    Set<ContactType> getRegisteredContactTypes();

}
