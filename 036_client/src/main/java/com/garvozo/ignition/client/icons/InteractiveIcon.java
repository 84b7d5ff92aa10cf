package com.garvozo.ignition.client.icons;

import javax.annotation.Nullable;
import javax.swing.Icon;

/**
 * Alternate icons for interaction states. Null means the state has no distinct icon.
 */
public interface InteractiveIcon {
    @Nullable
    Icon getSelected();

    @Nullable
    Icon getFocused();

    @Nullable
    Icon getDisabled();
}
