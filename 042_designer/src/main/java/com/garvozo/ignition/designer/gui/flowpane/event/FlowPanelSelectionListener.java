/*
 * Callback contract that receives the FlowCell reported as selected by a flow panel.
 */
package com.garvozo.ignition.designer.gui.flowpane.event;

import com.garvozo.ignition.designer.gui.flowpane.FlowCell;

import java.util.EventListener;

@SuppressWarnings("unused")
public interface FlowPanelSelectionListener<E> extends EventListener {

    void onSelection(FlowCell<E> selectedItem);

}
