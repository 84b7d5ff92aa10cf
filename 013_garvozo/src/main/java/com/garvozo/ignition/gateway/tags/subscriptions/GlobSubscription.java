package com.garvozo.ignition.gateway.tags.subscriptions;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.GlobPattern;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a glob pattern subscription that has been converted to a direct subscription.
 * Multiple GlobSubscription objects can share a single listener instance.
 *
 * Equality and hashing are based on the original glob path, the property and the listener.
 */
public class GlobSubscription implements TagChangeListener {

    private final GlobPattern pattern;               // The parsed glob pattern
    private final Property<?> property;              // The property being watched
    private final TagPath originalPath;              // Original glob path for equality/hashing
    /**
     * Not final: it is set to null once the delegate reports that it is invalid.
     */
    private TagChangeListener listener;              // The underlying tag change listener (shared instance)
    private final TagChangeListener originalListener; // Listener given at construction, for equality/hashing

    /**
     * Live set, returned as-is by getMatchedPaths. A ConcurrentHashMap key set allows adds,
     * removes and iteration without outside locking.
     */
    private final Set<TagPath> matchedPaths = ConcurrentHashMap.newKeySet(); // Which paths this subscription is currently tracking

    /**
     * Creates a new GlobSubscription with an existing listener instance.
     * This allows multiple GlobSubscriptions to share the same listener.
     */
    public GlobSubscription(GlobPattern pattern, Property<?> property, TagChangeListener listener, TagPath originalPath) {
        this.pattern = pattern;
        this.property = property;
        this.listener = listener;
        this.originalListener = listener;
        this.originalPath = originalPath;
    }

    /**
     * Gets the glob pattern associated with this subscription
     */
    public GlobPattern getPattern() {
        return pattern;
    }

    /**
     * Gets the property being watched
     */
    public Property<?> getProperty() {
        return property;
    }

    /**
     * Gets the original glob path
     */
    public TagPath getOriginalPath() {
        return originalPath;
    }

    /**
     * Gets the underlying tag change listener (which may be shared with other GlobSubscriptions)
     */
    public TagChangeListener getListener() {
        return listener;
    }

    /**
     * Gets the currently matched paths
     */
    public Set<TagPath> getMatchedPaths() {
        return matchedPaths;
    }

    /**
     * Adds a matched path
     */
    public boolean addMatchedPath(TagPath path) {
        return matchedPaths.add(path);
    }

    /**
     * Removes a matched path
     */
    public boolean removeMatchedPath(TagPath path) {
        return matchedPaths.remove(path);
    }

    /**
     * Checks if this subscription is currently tracking a specific path
     */
    public boolean hasMatchedPath(TagPath path) {
        return matchedPaths.contains(path);
    }

    /**
     * Delegates tag change events to the underlying listener
     */
    @Override
    public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
        // After the delegate has been cleared, every later event throws, so the tag system drops
        // this wrapper as well.
        if (listener == null) {
            throw new InvalidListenerException();
        }


        try {
            listener.tagChanged(e);
        } catch (InvalidListenerException ile) {
            // Clear reference if listener is no longer valid
            listener = null;
            throw ile;
        }
    }

    /**
     * Indicates that we do not want blocking events delivered on this event
     */
    @Override
    public boolean isLightweight() {
        // Always true. Events for this wrapper are marked as non-blocking.
        return true;
    }

    /**
     * Security context delegation
     */
    @Override
    public SecurityContext getSecurityContext() {
        // Falls back to an empty context once the delegate has been cleared.
        return listener != null ? listener.getSecurityContext() : SecurityContext.emptyContext();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlobSubscription that = (GlobSubscription) o;
        // Pattern and matched paths are not compared. Two subscriptions with the same glob path,
        // property and listener are equal whatever they currently match.
        return Objects.equals(originalPath, that.originalPath) &&
               Objects.equals(property, that.property) && Objects.equals(originalListener, that.originalListener);
    }

    @Override
    public int hashCode() {
        return Objects.hash(originalPath, property, originalListener);
    }

    @Override
    public String toString() {
        return String.format("GlobSubscription[path=%s, prop=%s, matched=%d]",
                originalPath, property, matchedPaths.size());
    }
}
