/*
 * Presents an existing tag path with a different property: getProperty returns the property given
 * at construction, and the wrapped path answers every other query, including child and parent
 * lookup.
 */
package com.garvozo.ignition.common.sqltags.tagpaths;

import com.garvozo.ignition.common.sqltags.model.AbstractTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

public class PropertyAlteredTagPath extends AbstractTagPath {

    TagPath path;
    TagProp prop;

    public PropertyAlteredTagPath(TagPath path, TagProp prop) {
        this.path = path;
        this.prop = prop;
    }

    @Override
    @Deprecated
    public TagPath getChildPath(String nextId, boolean folder) {
        // The folder flag is ignored, so the lookup is the same as the one-argument form.
        return getChildPath(nextId);
    }

    @Override
    public TagPath getChildPath(String nextId) {
        // The child comes straight from the wrapped path, so it does not keep the substituted
        // property.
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

    /**
     * The stored property is returned even when it is null, so the wrapped path's own property
     * never shows through.
     */
    @Override
    public TagProp getProperty() {
        return prop;
    }

    @Override
    public String getSource() {
        return path.getSource();
    }

    @Override
    public String getSystem() {
        return path.getSystem();
    }

    @Override
    @Deprecated
    public boolean isFolder() {
        // Always false, whatever the wrapped path reports.
        return false;
    }
}
