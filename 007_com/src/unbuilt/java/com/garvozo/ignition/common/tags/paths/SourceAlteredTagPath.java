/*
 * Wraps a tag path and replaces its source, delegating components, property and names. Child and
 * parent paths are wrapped again, so the new source stays while navigating. A null wrapped path
 * gives length zero and no property.
 */
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

public class SourceAlteredTagPath extends AbstractTagPath {

    private static final long serialVersionUID = 1L;
    TagPath path;
    String source;

    public SourceAlteredTagPath(TagPath path, String source) {
        this.path = path;
        this.source = source;
    }

    @Override
    public TagPath getChildPath(String nextId) {
        return new SourceAlteredTagPath(path.getChildPath(nextId), source);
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
        // A null parent from the wrapped path is returned as null.
        TagPath parent = path.getParentPath();
        return parent == null ? null : new SourceAlteredTagPath(parent, source);
    }

    @Override
    public String getPathComponent(int i) {
        return path.getPathComponent(i);
    }

    @Override
    public int getPathLength() {
        if (path == null) {
            return 0;
        }
        return path.getPathLength();
    }

    @Override
    public Property<?> getProperty() {
        return path == null ? null : path.getProperty();
    }

    @Override
    public String getSource() {
        // Returned as given, possibly null; _createPath treats null as empty, so no bracket prefix
        // appears.
        return source;
    }

}
