/*
 * Holds a tag path paired with a change listener. Equality and hash both use the path and the
 * listener and accept nulls in either field, so instances can serve as hash keys.
 */
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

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

    public String toString() {
        return String.format("TagSubscription(path=%s, listener=%s)", path, listener);
    }

    @Override
    public int hashCode() {
        // The usual multiply-by-31 combination; with both fields null the result is 31 * (31 * 1 +
        // 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((listener == null) ? 0 : listener.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact-class check means an instance of a subclass never equals a plain
        // TagSubscription, keeping equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        TagSubscription other = (TagSubscription) obj;
        // The listener is compared with equals, so two subscriptions match when their listeners
        // are equal objects, not only when they are the same object.
        if (listener == null) {
            if (other.listener != null)
                return false;
        } else if (!listener.equals(other.listener))
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        return true;
    }

}
