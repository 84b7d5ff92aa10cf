package com.garvozo.ignition.gateway.event;

import com.garvozo.ignition.common.SessionInfo;
import com.garvozo.ignition.designer.concurrency.ResourceSession;
import com.garvozo.ignition.gateway.servlets.GWSession;

import java.util.Collections;

import javax.annotation.Nullable;

/**
 * Gateway-side event describing a change to a designer's resource session.
 */
@SuppressWarnings("unused")
public abstract class DesignerResourceSessionEvent {

    /**
     * SYNC carries a gateway session, DESTROY a public id and UPDATE a resource session; each
     * subclass fixes its own type.
     */
    public enum Type {
        SYNC, DESTROY, UPDATE;

    }

    protected Type type;
    public String projectName;

    protected DesignerResourceSessionEvent(Type type, String projectName) {
        this.type = type;
        this.projectName = projectName;
    }

    public Type getType() {
        return type;
    }

    public String getProjectName() {
        return projectName;
    }


    public static class DestroyEvent extends DesignerResourceSessionEvent {
        private String id;

        /**
         * Private so instances come only from the static destroy factory.
         */
        private DestroyEvent(String projectName, String publicId) {
            super(Type.DESTROY, projectName);
            id = publicId;
        }

        public String getPublicId() {
            return id;
        }
    }

    public static DestroyEvent destroy(String projectName, String publicId) {
        return new DestroyEvent(projectName, publicId);
    }

    public static class SyncEvent extends DesignerResourceSessionEvent {
        private final GWSession gwSession;
        private ResourceSession currentResources;

        /**
         * @param gwSession        Simulates a sync event being received from a designer with this exact GW session info.
         * @param currentResources If the client doesn't have zero time locks, then provide the time locks that the
         *                         calling code has.
         */
        private SyncEvent(GWSession gwSession, @Nullable ResourceSession currentResources) {
            // The project name is read from the session's "projectName" attribute, so a session
            // without that attribute yields a null project name; a null session throws here.
            super(Type.SYNC, (String) gwSession.getAttribute("projectName"));
            this.gwSession = gwSession;
            this.currentResources = currentResources;
        }

        public GWSession getGwSession() {
            return gwSession;
        }

        /**
         * @return The passed in {@link ResourceSession}, or an implied zero-timelock resource session, if one wasn't
         * specified.
         */
        public ResourceSession getCurrentResources() {
            // A new zero-lock session is built on each call when none was given, so two calls
            // return distinct objects.
            return currentResources != null ? currentResources
                    : new ResourceSession(getSessionInfo(gwSession), Collections.emptyList());
        }

        /**
         * Builds the session identity from the gateway session's public id, creation time and its
         * "remoteAddr", "remoteHost" and "userName" attributes; missing attributes become nulls.
         */
        private static SessionInfo getSessionInfo(GWSession session) {
            return new SessionInfo(session.getPublicId(),
                    (String) session.getAttribute("remoteAddr"),
                    (String) session.getAttribute("remoteHost"),
                    (String) session.getAttribute("userName"),
                    session.getCreationTime());
        }
    }

    /**
     * Create a sync event.
     *
     * @param gwSession the gateway session.
     */
    public static SyncEvent sync(GWSession gwSession) {
        // Passing null means the event reports an empty, zero-lock resource session for this
        // designer.
        return sync(gwSession, null);
    }

    public static SyncEvent sync(GWSession gwSession, @Nullable ResourceSession currentResources) {
        return new SyncEvent(gwSession, currentResources);
    }

    @SuppressWarnings("unused")
    public static class UpdateEvent extends DesignerResourceSessionEvent {
        private final ResourceSession update;

        private UpdateEvent(String projectName, ResourceSession update) {
            super(Type.UPDATE, projectName);
            this.update = update;
        }

        public ResourceSession getUpdate() {
            return update;
        }
    }

    /**
     * Makes an update event, as if the gateway dispatched this.
     *
     * @param projectName the projectName
     * @param session     the resource state after the update ended.
     */
    public static UpdateEvent update(String projectName, ResourceSession session) {
        return new UpdateEvent(projectName, session);
    }
}
