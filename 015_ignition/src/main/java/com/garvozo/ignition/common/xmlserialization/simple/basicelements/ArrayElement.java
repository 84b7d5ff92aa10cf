package com.garvozo.ignition.common.xmlserialization.simple.basicelements;

import com.garvozo.ignition.common.xmlserialization.simple.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * An element whose value is the array of its children's values, in document order.
 */
public class ArrayElement extends Element {

    private final List<Object> values = new ArrayList<>();

    public ArrayElement() {
    }

    @Override
    public void addChild(Element child) throws Exception {
        // The child's value is taken when the child is added, so later changes to the child are
        // not seen.
        values.add(child.getValue());
    }

    @Override
    public Object getValue() {
        // Each call returns a new array; with no children it is empty, not null.
        return values.toArray();
    }
}
