/*
 * Presents an existing tag path with no property: getProperty always returns null, while source,
 * system, components, ancestry and the folder flag all come from the wrapped delegate. Child and
 * parent paths are returned as the delegate produces them, without wrapping.
 */
package com.garvozo.ignition.common.sqltags.tagpaths;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.sqltags.model.AbstractTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

public class SimplifiedTagPath extends AbstractTagPath {

    TagPath delegate;

    public SimplifiedTagPath(TagPath delegate) {
        this.delegate = delegate;
    }

    @Override
    public TagProp getProperty() {
        // Returning null here is what hides the delegate's property; nothing else differs from the
        // delegate.
        return null;
    }

    @Override
    public String getSource() {
        return delegate.getSource();
    }

    @Override
    public String getSystem() {
        return delegate.getSystem();
    }

    @Override
    @Deprecated
    public TagPath getChildPath(String nextId, boolean folder) {
        return getChildPath(nextId);
    }

    @Override
    public TagPath getChildPath(String nextId) {
        // The child is not wrapped, so the null-property view does not extend below this level.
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

    @Override
    public TagPath getParentPath() {
        // The parent is also unwrapped and answers getProperty itself.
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

    @Override
    public boolean isAncestorOf(Path child) {
        // Ancestry is judged by the delegate alone, so the hidden property plays no part in it.
        return delegate.isAncestorOf(child);
    }

    @Override
    @Deprecated
    public boolean isFolder() {
        return delegate.isFolder();
    }
}
