/*
 * Declares the gateway service that owns user source profiles. It looks profiles up by numeric id
 * or by name, registers profile types, and lets callers register user properties and contact
 * types, then find or list them. notifyUserAltered reports a changed user by database id and
 * returns a Future for the resulting work. Kernels reach this service through the gateway context
 * when no manager was given at startup.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Set;
import java.util.concurrent.Future;

/**
 * Manages user source profiles, user properties and contact types.
 */
public interface UserSourceManager extends ExtensionPointManager {

    public GatewayContext getGatewayContext();

    public UserSourceProfile getProfile(long profileId);

    public UserSourceProfile getProfile(String profileName);

    public void addUserSourceProfileType(UserSourceProfileType profileType) throws Exception;

    public void registerUserProperties(ConfigurationProperty<?>... property);

    public Set<ConfigurationProperty<?>> getRegisteredUserProperties();

    public Property<?> findUserProperty(String propertyName);

    public void registerContactType(ContactType contactType);

    public ContactType findContactType(String contactTypeName);

    public Set<ContactType> getRegisteredContactTypes();

    public Future<?> notifyUserAltered(long userDbId);

    /**
     * Interface methods are implicitly public, so this has the same access as the others.
     */
    Set<String> getAllRoles();
}
