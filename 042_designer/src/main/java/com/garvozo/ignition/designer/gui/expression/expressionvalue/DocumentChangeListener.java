package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A document listener that runs one callback for every kind of change: insertions, removals and
 * attribute changes alike.
 */
class DocumentChangeListener implements DocumentListener {
    private final Runnable onChange;

    DocumentChangeListener(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // The event is ignored, so the callback only learns that the text changed, not where or by
        // how much.
        onChange.run();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange.run();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange.run();
    }
}
