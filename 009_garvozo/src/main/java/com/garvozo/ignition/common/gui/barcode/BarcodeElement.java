package com.garvozo.ignition.common.gui.barcode;

import java.io.Serializable;

/**
 * A description of a 'barcode element' - either a dark 'bar' or a light 'space'.
 */
public class BarcodeElement implements Serializable {

    /**
     * The width of this bar or space in units of x
     */
    public byte width;

    /**
     * If true, this element is a bar, else it is a space
     */
    public boolean bar;
}
