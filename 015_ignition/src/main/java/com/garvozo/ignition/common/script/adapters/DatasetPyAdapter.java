/*
 * Wraps Java Dataset values in PyDataset when they are handed to Jython.
 */
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.builtin.PyDataset;

import org.python.core.PyObject;
import org.python.core.adapter.ClassAdapter;

/**
 * Adapter for a Dataset coming from Java, to be returned to Python.
 */
public class DatasetPyAdapter extends ClassAdapter {

    public DatasetPyAdapter() {
        super(Dataset.class);
    }

    @Override
    public boolean canAdapt(Object o) {
        // A value that is already a PyDataset is refused here, so it is not wrapped a second time.
        return o instanceof Dataset && !(o instanceof PyDataset);
    }

    @Override
    public PyObject adapt(Object o) {
        if (o instanceof Dataset) {
            return new PyDataset((Dataset) o);
        }

        return null;
    }

}
