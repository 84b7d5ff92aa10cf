/*
 * Keeps FlowPanelSelectionListener registrations for one source and sends each selection to them
 * through notifyListeners.
 */
package com.garvozo.ignition.designer.gui.flowpane.event;

import com.garvozo.ignition.designer.event.EventSupport;
import com.garvozo.ignition.designer.gui.flowpane.FlowCell;

public class FlowPanelSelectionListenerEventSupport<E> extends EventSupport<Object, FlowPanelSelectionListener<E>> {

    public FlowPanelSelectionListenerEventSupport(Object source) {
        // A class literal cannot carry the type variable E, so the raw Class is force-cast
        // unchecked.
        super(source, (Class<FlowPanelSelectionListener<E>>) (Class) FlowPanelSelectionListener.class);
    }

    public void fireOnSelection(FlowCell<E> selectedItem) {
        notifyListeners(listener -> listener.onSelection(selectedItem));
    }

}
