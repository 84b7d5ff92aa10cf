package com.garvozo.ignition.common.xmlserialization.deserialization;

import javax.swing.UIManager;
import javax.swing.border.LineBorder;

/** Used as a shell class for when we encounter the deserialization of the LineBorder class. */
public class LegacyLineBorder extends LineBorder {
    /**
     * The no-argument constructor lets deserialization instantiate it. The colour comes from the
     * current look and feel's "Control.shadow" entry.
     */
    public LegacyLineBorder() {
        super(UIManager.getColor("Control.shadow"));
    }
}
