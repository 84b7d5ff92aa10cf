package com.garvozo.ignition.common.gui.barcode;

import java.io.Serializable;

/**
 * The pattern of one character of a barcode symbology: the widths of its elements, in units of the narrow element,
 * and the character's numeric value (-1 for start and stop characters).
 */
public class CharacterCode implements Serializable {

    private static final long serialVersionUID = 1L;

    public final char character;
    /**
     * The array is stored as passed, not copied, so later changes to it change this pattern.
     */
    public final byte[] widths;
    public final int value;

    public CharacterCode(char character, byte[] widths, int value) {
        this.character = character;
        this.widths = widths;
        this.value = value;
    }
}
