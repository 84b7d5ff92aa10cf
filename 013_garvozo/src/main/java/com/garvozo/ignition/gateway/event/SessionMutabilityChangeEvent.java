/*
 * Immutable pair of a client request session and the mutability mode it is switching to; both are
 * set once in the constructor and only read through getters.
 */
package com.garvozo.ignition.gateway.event;

import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;

public class SessionMutabilityChangeEvent {
    private final ClientReqSession session;
    private final MutabilityMode newMutabilityMode;

    public SessionMutabilityChangeEvent(ClientReqSession session, MutabilityMode newMutabilityMode) {
        this.session = session;
        this.newMutabilityMode = newMutabilityMode;
    }

    public ClientReqSession getSession() {
        return session;
    }

    public MutabilityMode getMutabilityMode() {
        return newMutabilityMode;
    }
}
