/*
 * Keeps the dialog package's border type usable by passing a style code and color straight to the
 * designer's underline border.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import java.awt.Color;

/**
 * Deprecated wrapper around the designer's
 * {@link com.garvozo.ignition.designer.gui.border.UnderlineBorder}.
 */
@Deprecated(since = "8.1.24")
public class UnderlineBorder extends com.garvozo.ignition.designer.gui.border.UnderlineBorder {

    static final int DASHED = 0;
    static final int WAVY = 1;

    UnderlineBorder(int style, Color color) {
        super(style, color);
    }
}
