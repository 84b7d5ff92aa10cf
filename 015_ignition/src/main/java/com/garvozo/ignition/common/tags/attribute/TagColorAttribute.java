package com.garvozo.ignition.common.tags.attribute;

import com.garvozo.ignition.common.tags.browsing.NodeAttribute;

/**
 * Marks a node that has a display color (such as the type color of a UDT), as an RGB int.
 */
public class TagColorAttribute extends NodeAttribute {
    private static final long serialVersionUID = 1L;

    private static final String ID = "tag-color";

    public final Integer color;

    public TagColorAttribute(Integer color) {
        // Every color attribute has this one id, so they are all equal whatever the color.
        super(ID);
        this.color = color;
    }
}
