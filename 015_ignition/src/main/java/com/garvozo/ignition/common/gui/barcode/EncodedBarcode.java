package com.garvozo.ignition.common.gui.barcode;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The result of encoding data with a {@link BarcodeStrategy}: the text that was encoded (including any check digit)
 * and the sequence of bars and spaces that represents it, from left to right.
 */
public class EncodedBarcode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final List<BarcodeElement> elements;

    public EncodedBarcode(String text, List<BarcodeElement> elements) {
        this.text = text;
        // A read-only view: callers cannot change the elements through it, but the list passed in
        // still shows through.
        this.elements = Collections.unmodifiableList(elements);
    }

    public String getText() {
        return text;
    }

    public List<BarcodeElement> getElements() {
        return elements;
    }
}
