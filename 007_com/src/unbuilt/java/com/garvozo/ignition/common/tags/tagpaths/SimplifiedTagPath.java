/*
 * Wraps another TagPath and answers each overridden path query by calling the same method on it.
 * The one exception is getProperty, which always returns null. Source, names, components, length
 * and ancestry therefore all come from the delegate.
 */
package com.garvozo.ignition.common.tags.tagpaths;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.AbstractTagPath;

/**
 * Forwards the path calls to a delegate TagPath; carries no property.
 */
public class SimplifiedTagPath extends AbstractTagPath {

    private static final long serialVersionUID = 776096246611318834L;
    /**
     * The delegate is not checked for null, so a null delegate raises a NullPointerException on
     * the first forwarded call.
     */
    TagPath delegate;

    public SimplifiedTagPath(TagPath delegate) {
        this.delegate = delegate;
    }


    @Override
    public Property<?> getProperty() {
        return null;
    }


    @Override
    public String getSource() {
        return delegate.getSource();
    }


    /**
     * Returns the delegate's own child path, not a wrapped one, so getProperty on the result is
     * whatever the delegate's type returns rather than null.
     */
    @Override
    public TagPath getChildPath(String nextId) {
        return delegate.getChildPath(nextId);
    }


    @Override
    public String getItemName() {
        return delegate.getItemName();
    }


    @Override
    public String getLastPathComponent() {
        return delegate.getLastPathComponent();
    }


    /**
     * As with getChildPath, the parent is returned unwrapped.
     */
    @Override
    public TagPath getParentPath() {
        return delegate.getParentPath();
    }


    @Override
    public String getPathComponent(int i) {
        return delegate.getPathComponent(i);
    }


    @Override
    public int getPathLength() {
        return delegate.getPathLength();
    }


    /**
     * Ancestry is decided by the delegate alone; this wrapper is never compared itself.
     */
    @Override
    public boolean isAncestorOf(Path child) {
        return delegate.isAncestorOf(child);
    }


}
