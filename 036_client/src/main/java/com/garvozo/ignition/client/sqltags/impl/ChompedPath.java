/*
 * Presents a tag path with its first component dropped, as a view over the wrapped path. Component
 * lookups shift the index by one and the length drops by one. Name, property, source and system
 * are read straight from the wrapped path. Child and parent paths are built on the wrapped path
 * and wrapped again, so they stay chomped.
 */
package com.garvozo.ignition.client.sqltags.impl;

import com.garvozo.ignition.common.sqltags.model.AbstractTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

class ChompedPath extends AbstractTagPath {

    TagPath subPath;

    protected ChompedPath(TagPath subPath) {
        // The wrapped path needs a component to drop; a length-one path gives a chomped path of
        // length zero.
        if (subPath.getPathLength() < 1) {
            throw new IllegalArgumentException("Cannot chomp path with less than 1 path component.");
        }

        this.subPath = subPath;
    }

    @Deprecated
    public TagPath getChildPath(String nextId, boolean folder) {
        return getChildPath(nextId);
    }

    @Override
    public TagPath getChildPath(String nextId) {
        return new ChompedPath(subPath.getChildPath(nextId));
    }

    @Override
    public String getItemName() {
        return subPath.getItemName();
    }

    @Override
    public String getLastPathComponent() {
        return subPath.getLastPathComponent();
    }

    @Override
    public TagPath getParentPath() {
        // If the wrapped parent has no components, the constructor throws
        // IllegalArgumentException.
        return new ChompedPath(subPath.getParentPath());
    }

    @Override
    public String getPathComponent(int i) {
        // Index i maps to i + 1 in the wrapped path: for a/b/c, component 0 here is b and
        // component 1 is c.
        return subPath.getPathComponent(i + 1);
    }

    @Override
    public int getPathLength() {
        // For a/b/c this gives 3 - 1 = 2.
        return subPath.getPathLength() - 1;
    }

    @Override
    public TagProp getProperty() {
        return subPath.getProperty();
    }

    @Override
    public String getSource() {
        return subPath.getSource();
    }

    @Override
    public String getSystem() {
        return subPath.getSystem();
    }

    /**
     * Repeats the constructor's check, so a path with no components throws here with the same
     * message.
     */
    public static TagPath chomp(TagPath path) {
        if (path.getPathLength() >= 1) {
            return new ChompedPath(path);
        }
        else {
            throw new IllegalArgumentException("Cannot chomp path with less than 1 path component.");
        }
    }
}
