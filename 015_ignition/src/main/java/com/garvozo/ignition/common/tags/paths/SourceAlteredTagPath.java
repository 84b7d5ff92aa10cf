/*
 * Wraps a tag path and reports a fixed source in place of its own, delegating components, item
 * name and property to the wrapped path. Child and parent navigation re-wrap their results with
 * the same source, so the replacement source stays in force as callers walk up or down the tree.
 */
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serial;

public class SourceAlteredTagPath extends AbstractTagPath {

    @Serial private static final long serialVersionUID = 1L;

    TagPath path;
    String source;

    public SourceAlteredTagPath(TagPath path, String source) {
        this.path = path;
        this.source = source;
    }

    @Override
    public TagPath getChildPath(String nextId) {
        // Re-wrapping keeps the overriding source on the child, so a walk down the tree never
        // falls back to the wrapped path's own source.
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
        // The wrapped parent can be null at the top, in which case null is returned; getPathLength
        // and getProperty still tolerate a null path.
        TagPath parent = path.getParentPath();
        return parent == null ? null : new SourceAlteredTagPath(parent, source);
    }

    @Override
    public String getPathComponent(int i) {
        return path.getPathComponent(i);
    }

    @Override
    public int getPathLength() {
        // A null wrapped path counts as zero length, so a wrapper around nothing reads as an empty
        // path.
        return path == null ? 0 : path.getPathLength();
    }

    @Override
    public Property<?> getProperty() {
        return path == null ? null : path.getProperty();
    }

    @Override
    public String getSource() {
        // Always the value given at construction, whatever the wrapped path's own source is.
        return source;
    }

    public TagPath getBasePath() {
        return path;
    }
}
