/*
 * Holds the single selected item and notifies change listeners on every set, even when the value
 * is null or unchanged.
 */
package com.garvozo.ignition.designer.thumbnailbrowser;

import com.garvozo.ignition.common.util.AbstractChangeable;

public class BrowsableSelectionModel<T extends Browsable> extends AbstractChangeable {

    private T selectedSymbol;

    public T getSelected() {
        return selectedSymbol;
    }

    public void setSelected(T selectedSymbol) {
        this.selectedSymbol = selectedSymbol;
        fireStateChanged();
    }
}
