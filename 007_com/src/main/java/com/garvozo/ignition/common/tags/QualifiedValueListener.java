package com.garvozo.ignition.common.tags;

import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * Listener that is called when a new value is received.
 */
public interface QualifiedValueListener {

    /**
     * Called when a new value is received.
     * @param value new value
     */
    public void valueChanged(QualifiedValue value);

}
