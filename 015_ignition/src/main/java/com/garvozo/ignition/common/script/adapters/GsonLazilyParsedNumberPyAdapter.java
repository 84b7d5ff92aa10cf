package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.gson.internal.LazilyParsedNumber;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.adapter.ClassAdapter;

/**
 * Adapter for a Gson LazilyParsedNumber coming from Java, to be returned to Python.
 */
public class GsonLazilyParsedNumberPyAdapter extends ClassAdapter {

    public GsonLazilyParsedNumberPyAdapter() {
        super(LazilyParsedNumber.class);
    }

    @Override
    public PyObject adapt(Object o) {
        // The argument is checked only when assertions are enabled.
        assert (o instanceof LazilyParsedNumber);
        // Try a long first, falling back to a double
        try {
            return Py.java2py(Long.parseLong(o.toString()));
        } catch (NumberFormatException e) {
            return Py.java2py(Double.parseDouble(o.toString()));
        }
    }
}
