/*
 * Wraps another TagPath and forwards every naming and navigation call to it, except getProperty,
 * which reports no property. The wrapped path stays reachable through getDelegate.
 */
package com.garvozo.ignition.common.tags.tagpaths;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.AbstractTagPath;

public class SimplifiedTagPath extends AbstractTagPath {
    private static final long serialVersionUID = 776096246611318834L;
    /**
     * Set only by the constructor. A null delegate makes each forwarded call throw
     * NullPointerException.
     */
    TagPath delegate;

    public SimplifiedTagPath(TagPath delegate) {
        this.delegate = delegate;
    }

    @Override
    public Property<?> getProperty() {
        // Always null, even when the delegate names a property, so the wrapper presents only the
        // path part.
        return null;
    }

    @Override
    public String getSource() {
        return this.delegate.getSource();
    }

    @Override
    public TagPath getChildPath(String nextId) {
        // Returns the delegate's own child path, not a wrapper, so getProperty on the result
        // follows the delegate.
        return this.delegate.getChildPath(nextId);
    }

    @Override
    public String getItemName() {
        return this.delegate.getItemName();
    }

    @Override
    public String getLastPathComponent() {
        return this.delegate.getLastPathComponent();
    }

    @Override
    public TagPath getParentPath() {
        // The parent is likewise not wrapped.
        return this.delegate.getParentPath();
    }

    @Override
    public String getPathComponent(int i) {
        return this.delegate.getPathComponent(i);
    }

    @Override
    public int getPathLength() {
        return this.delegate.getPathLength();
    }

    @Override
    public boolean isAncestorOf(Path child) {
        // Ancestry is decided entirely by the delegate, including for children that carry a
        // property.
        return this.delegate.isAncestorOf(child);
    }

    public TagPath getDelegate() {
        return this.delegate;
    }
}
