package com.garvozo.ignition.client.icons;

import javax.annotation.Nullable;
import javax.swing.Icon;

/**
 * Alternate icons for interaction states. Null means the state has no distinct icon.
 */
public interface InteractiveIcon {
    /**
     * The icon for the normal state: the object itself when it is an Icon.
     */
    default Icon getIcon() {
        return this instanceof Icon icon ? icon : null;
    }

    @Nullable
    Icon getSelected();

    @Nullable
    Icon getFocused();

    @Nullable
    Icon getDisabled();

    /**
     * The icon for something inherited, such as a resource a project inherits from its parent.
     */
    @Nullable
    default Icon getInherited() {
        return null;
    }
}
