/*
 * Presents an existing tag path under a different source: getSource returns the stored source, and
 * navigation wraps its results again so children and parents keep that source. Everything else,
 * including the property and the folder flag, is read from the wrapped path.
 */
package com.garvozo.ignition.common.sqltags.tagpaths;

import com.garvozo.ignition.common.sqltags.model.AbstractTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

public class SourceAlteredTagPath extends AbstractTagPath {

    private static final long serialVersionUID = -9042119410324265951L;

    TagPath path;
    String source;

    public SourceAlteredTagPath(TagPath path, String source) {
        this.path = path;
        this.source = source;
    }

    @Override
    @Deprecated
    public TagPath getChildPath(String nextId, boolean folder) {
        return getChildPath(nextId);
    }

    @Override
    public TagPath getChildPath(String nextId) {
        // Wrapping again with the same source means a chain of child lookups keeps the override at
        // every depth.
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
        TagPath parent = path.getParentPath();
        // At the root the wrapped path gives null, which is passed through rather than wrapped, so
        // callers can still detect the top.
        return parent == null ? null : new SourceAlteredTagPath(parent, source);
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
    public TagProp getProperty() {
        return path.getProperty();
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getSystem() {
        return path.getSystem();
    }

    @Override
    @Deprecated
    public boolean isFolder() {
        return path.isFolder();
    }
}
