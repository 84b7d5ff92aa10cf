package com.garvozo.ignition.common.gui.barcode;

/**
 * An exception that indicates an error in an implementation of a barcode format.
 */
public class BarcodeException extends Exception {

    /**
     * Leaves the detail message null; use the String constructor to describe the failure.
     */
    public BarcodeException() {
    }

    /**
     * @param text the detail message
     */
    public BarcodeException(String text) {
        super(text);
    }
}
