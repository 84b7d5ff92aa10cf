/*
 * Holds, behind getters only, an anchor's type, an id and display text. BasicBlockUI sorts rows by
 * the type and shows the text, and Pin hands the id and type to its anchor point.
 */
package com.garvozo.ignition.designer.blockandconnector.blockui;

import com.garvozo.ignition.designer.blockandconnector.model.AnchorType;

public class AnchorDescriptor {

    private AnchorType type;
    private Object id;
    private String display;

    public AnchorDescriptor(AnchorType type, Object id, String display) {
        this.type = type;
        this.id = id;
        this.display = display;
    }

    public AnchorType getType() {
        return type;
    }

    public Object getId() {
        return id;
    }

    public String getDisplay() {
        return display;
    }
}
