/*
 * Base for sessions that binds each session to its owning manager and its ID. Both are required at
 * construction and cannot change afterward.
 */
package com.garvozo.ignition.gateway.auth.session;

import java.util.Objects;

@SuppressWarnings("unused")
public abstract class AbstractSession<M extends AbstractSessionManager<?, M, ?>> implements Session {
    protected final M manager;
    protected final String id;

    protected AbstractSession(M manager, String id) {
        this.manager = Objects.requireNonNull(manager, "manager cannot be null");
        this.id = Objects.requireNonNull(id, "id cannot be null");
    }

    public M getManager() {
        return manager;
    }

    @Override
    public String getId() {
        return id;
    }
}
