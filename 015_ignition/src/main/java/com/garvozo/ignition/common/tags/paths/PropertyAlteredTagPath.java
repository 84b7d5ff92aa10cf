/*
 * Wraps another tag path and reports a different property while delegating every other query to
 * the wrapped path. It serves as a view that keeps the wrapped path's components, source and
 * parent, but answers getProperty with the property it was given.
 */
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

public class PropertyAlteredTagPath extends AbstractTagPath {

    TagPath path;
    Property<?> prop;

    public PropertyAlteredTagPath(TagPath path, Property<?> prop) {
        this.path = path;
        this.prop = prop;
    }

    @Override
    public TagPath getChildPath(String nextId) {
        // The child comes straight from the wrapped path, so the replacement property does not
        // carry down to children; the same holds for getParentPath.
        return path.getChildPath(nextId);
    }

    @Override
    public String getItemName() {
        return path.getItemName();
    }

    @Override
    public String getLastPathComponent() {
        return path.getLastPathComponent();
    }

    @Override
    public TagPath getParentPath() {
        return path.getParentPath();
    }

    @Override
    public String getPathComponent(int i) {
        return path.getPathComponent(i);
    }

    @Override
    public int getPathLength() {
        return path.getPathLength();
    }

    @Override
    public Property<?> getProperty() {
        return prop;
    }

    @Override
    public String getSource() {
        return path.getSource();
    }

    /**
     * Gives back the path whose property was replaced.
     */
    public TagPath getBasePath() {
        return path;
    }
}
