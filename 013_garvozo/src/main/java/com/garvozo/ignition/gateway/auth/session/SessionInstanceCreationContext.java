/*
 * Pairs the caller's creation context with one candidate session ID. A new instance is built for
 * each attempt after an ID collision.
 */
package com.garvozo.ignition.gateway.auth.session;

import java.util.Objects;

public record SessionInstanceCreationContext<C extends SessionCreationContext>(C creationContext, String id) {
    public SessionInstanceCreationContext(C creationContext, String id) {
        this.creationContext = Objects.requireNonNull(creationContext, "creationContext cannot be null");
        this.id = Objects.requireNonNull(id, "id cannot be null");
    }
}
