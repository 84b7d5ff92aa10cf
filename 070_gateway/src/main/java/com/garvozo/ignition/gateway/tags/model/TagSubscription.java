package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

/**
 * Represents a single TagChangeListener subscribed to one tag path. Two subscriptions are equal when both their
 * path and listener are equal.
 */
public class TagSubscription {

    private final TagPath path;
    private final TagChangeListener listener;

    /**
     * Creates a new subscription.
     *
     * @param path
     *            The tag path for this subscription.
     * @param listener
     *            The TagChangeListener for this subscription.
     */
    public TagSubscription(TagPath path, TagChangeListener listener) {
        super();
        this.path = path;
        this.listener = listener;
    }

    public TagPath getPath() {
        return path;
    }

    public TagChangeListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        // Relies on the toString of the path and listener, so log lines show whatever those types
        // print.
        return String.format("TagSubscription(path=%s, listener=%s)", path, listener);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null listener or path contributes 0, so subscriptions with null parts still hash
        // consistently with equals.
        result = prime * result + ((listener == null) ? 0 : listener.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a plain TagSubscription,
        // keeping equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TagSubscription other = (TagSubscription) obj;
        if (listener == null) {
            if (other.listener != null) {
                return false;
            }
        } else if (!listener.equals(other.listener)) {
            return false;
        }
        if (path == null) {
            if (other.path != null) {
                return false;
            }
        } else if (!path.equals(other.path)) {
            return false;
        }
        return true;
    }
}
