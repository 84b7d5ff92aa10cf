/*
 * Wraps a tag path and replaces only its property, delegating source and components, so the full
 * text carries the new property. Child and parent paths come straight from the wrapped path and
 * keep its property, not the replacement.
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

}
