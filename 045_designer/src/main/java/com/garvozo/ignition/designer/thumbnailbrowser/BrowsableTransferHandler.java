/*
 * Drag-export callbacks for each item: which transfer actions it allows, what data it exports, and
 * what happens after an export ends.
 */
package com.garvozo.ignition.designer.thumbnailbrowser;

import java.awt.datatransfer.Transferable;

public interface BrowsableTransferHandler<T extends Browsable> {

    int getSourceActions(T component);

    Transferable createTransferable(T component);

    void exportDone(T source, Transferable data, int action);
}
