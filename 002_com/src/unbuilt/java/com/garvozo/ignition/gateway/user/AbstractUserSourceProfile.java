package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.EnumSet;
import java.util.Set;

/**
 * Base class for a user source profile.  By default no edit capabilities are offered and all user and role
 * edit operations throw {@link UnsupportedOperationException}.
 */
public abstract class AbstractUserSourceProfile implements UserSourceProfile {
    /**
     * Milliseconds an authentication stays cached before the backend is asked again;
     * getCacheValidationTimeout returns it unchanged.
     */
    protected long cacheValidationTimeout;
    protected long profileId;
    protected String profileName;
    /**
     * Set only in startup, so it is null between construction and startup.
     */
    protected UserSourceManager manager;

    protected GatewayContext context;

    /**
     * All configurations need a profileId, profileName, context reference, and cache validation.
     *
     * @param context gateway context
     * @param profileId profile id
     * @param profileName profile name
     * @param cacheValidationTimeout the timeout the authentication cache should wait before revalidating
     */
    public AbstractUserSourceProfile(GatewayContext context, long profileId, String profileName, long cacheValidationTimeout) {
        this.context = context;
        this.profileId = profileId;
        this.profileName = profileName;
        this.cacheValidationTimeout = cacheValidationTimeout;
    }

    /**
     * The id of this config.
     *
     * @return the config id
     */
    @Override
    public long getProfileId() {
        return profileId;
    }

    /**
     * @return how many milliseconds to cache the authentication before revalidating.
     */
    @Override
    public long getCacheValidationTimeout() {
        return cacheValidationTimeout;
    }

    /**
     * The name of this config.
     *
     * @return the profile name
     */
    @Override
    public String getName() {
        return profileName;
    }

    /**
     * Gets called whenever the user manager starts up.  By default, this function only sets the manager field -
     * overriding implementation functions should make sure to call up to this function.
     *
     * @param manager the user manager reference
     */
    @Override
    public void startup(UserSourceManager manager) {
        // An override that does not call up to this leaves manager null.
        this.manager = manager;
    }

    /**
     * Gets called whenever the user manager shuts down.  Do any closing or cleanup that your implementation
     * uses here.
     */
    @Override
    public void shutdown() {
    }

    /**
     * Returns a new empty EnumSet on each call, so no edit capability is offered; a subclass that
     * overrides any edit method below should report the matching capability here.
     */
    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        return EnumSet.noneOf(UserSourceEditCapability.class);
    }

    @Override
    public void addRole(String role, UICallback callback) throws Exception {
        // Thrown before the callback is touched, so callers get the exception and no onFailure
        // call.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeRole(String role, UICallback callback) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renameRole(String oldName, String newName, UICallback callback) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addUser(User user, UICallback callback) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterUser(User user, UICallback callback) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeUser(User user, UICallback callback) throws Exception {
        throw new UnsupportedOperationException();
    }
}
