package com.garvozo.ignition.common.util;

import javax.swing.event.ChangeListener;

/**
 * An object that can add and remove change listeners.
 *
 */
public interface Changeable {

    /**
     * Implementations decide when and on which thread the listener is notified.
     */
    void addChangeListener(ChangeListener listener);


    void removeChangeListener(ChangeListener listener);
}
