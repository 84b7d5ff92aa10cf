/*
 * Keeps one UI editor and a node's "value" in sync without feedback loops. Node value changes
 * reach the UI inside updateUi, which raises a flag; item listeners from newItemListener check
 * that flag and ignore events the update itself triggers. setValue detaches the value listener
 * while it writes, so the editor's own change is not pushed back to it. Call destroy to stop
 * listening.
 */
package com.garvozo.ignition.client.jsonedit;

import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

public class EditorHelper {

    private final DocumentNode node;
    private boolean updatingUi = false;

    private Consumer<Object> updateUiFromNodeValue;

    public EditorHelper(DocumentNode node, Consumer<Object> updateUiFromNodeValue) {
        this.node = node;
        this.updateUiFromNodeValue = updateUiFromNodeValue;

        // The first fill runs later on the AWT event queue. valueListener is already set at this
        // point, because field initializers run before the constructor body.
        EventQueue.invokeLater(() -> updateUi(() -> updateUiFromNodeValue.accept(node.getValue())));
        node.addPropertyChangeListener("value", valueListener);
    }

    public void destroy() {
        node.removePropertyChangeListener("value", valueListener);
    }

    private final PropertyChangeListener valueListener = event -> updateUi(() -> updateUiFromNodeValue.accept(event.getNewValue()));

    public ItemListener newItemListener(Consumer<Boolean> realListener) {
        return e -> {
            if (!isUpdatingUi()) {
                realListener.accept(e.getStateChange() == ItemEvent.SELECTED);
            }
        };
    }

    public boolean isUpdatingUi() {
        return updatingUi;
    }

    public void setValue(Object value) {
        // Without detaching, the node's own event would call updateUiFromNodeValue with the value
        // the editor just produced.
        node.removePropertyChangeListener("value", valueListener);
        node.setValue(value);
        node.addPropertyChangeListener("value", valueListener);
    }

    public void updateUi(Runnable r) {
        updatingUi = true;
        try {
            r.run();
        }
        finally {
            // The finally block clears the flag even if the update throws, so later user events
            // are not ignored.
            updatingUi = false;
        }
    }


}
