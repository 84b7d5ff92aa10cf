/*
 * Converts a lazily parsed number to a Python integer when its text parses as a long, and to a
 * float otherwise.
 */
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.gson.internal.LazilyParsedNumber;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.adapter.ClassAdapter;

public class GsonLazilyParsedNumberPyAdapter extends ClassAdapter {

    public GsonLazilyParsedNumberPyAdapter() {
        super(LazilyParsedNumber.class);
    }

    public PyObject adapt(Object o) {
        assert o instanceof LazilyParsedNumber;

        // For example "42" gives the long 42, while "4.5" throws NumberFormatException and falls
        // back to the double 4.5.
        try {
            return Py.java2py(Long.parseLong(o.toString()));
        } catch (NumberFormatException e) {
            return Py.java2py(Double.parseDouble(o.toString()));
        }
    }
}
