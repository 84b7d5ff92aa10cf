/*
 * Forms a tree of type-definition paths for browsing. A node counts as a folder exactly when its
 * children list exists, even if that list is empty, and it may carry a color attribute.
 */
package com.garvozo.ignition.common.tags.browsing;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.tags.attribute.TagColorAttribute;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class TypeDefBrowseValue implements Serializable {
    private static final long serialVersionUID = 1L;
    TagPath path;
    /**
     * Stays null for leaf entries. addChild creates it on first use, and setChildren replaces it
     * with a new list holding the given elements.
     */
    ArrayList<TypeDefBrowseValue> children;
    private TagColorAttribute colorAttribute;

    public TypeDefBrowseValue() {
    }

    public TypeDefBrowseValue(TagPath path) {
        this.path = path;
    }

    public TagPath getPath() {
        return path;
    }

    public void setPath(TagPath path) {
        this.path = path;
    }

    /**
     * Returns the live list, so changes made through it show up in this node.
     */
    public Optional<List<TypeDefBrowseValue>> getChildren() {
        return Optional.ofNullable(children);
    }

    public void addChild(TypeDefBrowseValue child) {
        if (children == null) {
            children = Lists.newArrayList();
        }
        children.add(child);
    }

    public boolean isFolder() {
        return children != null;
    }

    public void setChildren(List<TypeDefBrowseValue> children) {
       this.children = Lists.newArrayList(children);
    }

    public Optional<TagColorAttribute> getTypeColor() {
        return Optional.ofNullable(colorAttribute);
    }

    public void setTypeColor(TagColorAttribute colorAttribute) {
        this.colorAttribute = colorAttribute;
    }

    @Override
    public String toString() {
        // Null and empty children both print as 0.
        return String.format("TypeDefBrowseValue[path=%s, children=%d]", path, children == null ? 0 : children.size());
    }

}
