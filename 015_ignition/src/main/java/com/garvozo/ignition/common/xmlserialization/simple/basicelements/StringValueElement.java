package com.garvozo.ignition.common.xmlserialization.simple.basicelements;

import com.garvozo.ignition.common.xmlserialization.simple.Element;
import com.garvozo.ignition.common.xmlserialization.simple.ImportFormatException;

/**
 * An element whose value is its text content; an element without text has a null value.
 */
public class StringValueElement extends Element {

    private String value;

    public StringValueElement() {
    }

    @Override
    public void setRawValue(String value) throws Exception {
        // The text is stored as given, with no trimming or type conversion, so a null argument
        // leaves the value null.
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * A value element holds text only.
     */
    @Override
    public void addChild(Element child) throws Exception {
        // Any nested element fails the import instead of being silently dropped.
        throw new ImportFormatException(String.format("Element '%s' cannot contain child element '%s'.",
            getName(), child.getName()));
    }
}
