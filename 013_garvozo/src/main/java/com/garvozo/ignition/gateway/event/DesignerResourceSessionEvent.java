/*
 * Models designer resource session events as a sealed family keyed by project name: an update
 * carrying a ResourceSession, a sync tied to a client request session, and a destroy naming a
 * session's public id. Because the interface is sealed, a switch over these records can be checked
 * for exhaustiveness.
 */
package com.garvozo.ignition.gateway.event;

import com.garvozo.ignition.common.ConcurrencySessionInfo;
import com.garvozo.ignition.designer.concurrency.ResourceSession;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;

import java.util.Collections;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public sealed interface DesignerResourceSessionEvent {
    String projectName();

    record UpdateEvent(String projectName, ResourceSession update) implements DesignerResourceSessionEvent {}

    record SyncEvent(String projectName, ClientReqSession session, ResourceSession currentResources)
            implements DesignerResourceSessionEvent {
        public SyncEvent(ClientReqSession session, @Nullable ResourceSession currentResources) {
            // The project name comes from the session's "projectName" attribute cast to String, so
            // a non-String attribute value throws ClassCastException here.
            this((String) session.getAttribute("projectName"), session, currentResources);
        }

        public SyncEvent(ClientReqSession session) {
            this(session, null);
        }

        public ResourceSession getCurrentResources() {
            // Returns the given resources when present; otherwise builds, on each call, an empty
            // ResourceSession whose session info comes from the client session's public id,
            // address, host, user name and creation time.
            return Objects.requireNonNullElseGet(
                    currentResources,
                    () -> new ResourceSession(getSessionInfo(session), Collections.emptyList()));
        }

        private static ConcurrencySessionInfo getSessionInfo(ClientReqSession session) {
            return new ConcurrencySessionInfo(
                    session.getPublicId(),
                    (String) session.getAttribute("remoteAddr"),
                    (String) session.getAttribute("remoteHost"),
                    (String) session.getAttribute("userName"),
                    session.getCreationTime());
        }
    }

    /**
     * @param projectName the name of the project the client was connected to
     * @param publicId the public id of the session
     */
    record DestroyEvent(String projectName, String publicId) implements DesignerResourceSessionEvent {}
}
