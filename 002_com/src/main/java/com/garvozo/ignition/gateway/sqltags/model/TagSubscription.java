/*
 * Pairs a tag path with the listener that wants its changes. Equality and hash both use the two
 * fields and allow nulls, so a set holds each path/listener pair once.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;

public class TagSubscription {

    private TagPath path;
    private TagChangeListener listener;

    public TagSubscription(TagPath path, TagChangeListener listener) {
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
        return String.format("SQLTSubscription(path=%s, listener=%s)", path, listener);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The listener hash is mixed in first, then the path hash, each multiplied by 31, and a
        // null field counts as 0. Objects that are equal therefore always hash alike.
        result = prime * result
                + ((listener == null) ? 0 : listener.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing exact classes means an instance of a subclass never equals a plain
        // TagSubscription, even with the same path and listener.
        if (getClass() != obj.getClass()) return false;
        final TagSubscription other = (TagSubscription) obj;
        if (listener == null) {
            if (other.listener != null) return false;
        }
        else if (!listener.equals(other.listener)) return false;
        if (path == null) {
            if (other.path != null) return false;
        }
        else if (!path.equals(other.path)) return false;
        return true;
    }
    


}
