/*
 * Serializable record describing one kind of tag node: an id, keys for a name and a description,
 * an icon, and three capability flags. The constructor fills every field once and the getters read
 * them back.
 */
package com.garvozo.ignition.common.tags.meta;

import java.io.Serializable;

public class NodeTypeDefinition implements Serializable {
    String id;
    String nameKey;
    String descKey;
    String icon;
    boolean hasChildren;
    boolean writable;
    boolean subscribable;

    /**
     * No argument is checked, so null strings are stored as given. The parameter spelled writeable
     * sets the writable field.
     */
    public NodeTypeDefinition(String id, String nameKey, String descKey, String icon, boolean hasChildren, boolean writeable, boolean subscribable) {
        this.id = id;
        this.nameKey = nameKey;
        this.descKey = descKey;
        this.icon = icon;
        this.hasChildren = hasChildren;
        this.writable = writeable;
        this.subscribable = subscribable;
    }

    public String getId() {
        return id;
    }

    public String getNameKey() {
        return nameKey;
    }

    public String getDescKey() {
        return descKey;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public boolean isWritable() {
        return writable;
    }

    public boolean isSubscribable() {
        return subscribable;
    }
}
