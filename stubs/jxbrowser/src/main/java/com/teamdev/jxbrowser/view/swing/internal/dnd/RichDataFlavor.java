// Stand-in for the engine's reader of one kind of drag and drop data.
package com.teamdev.jxbrowser.view.swing.internal.dnd;

import java.awt.datatransfer.Transferable;

abstract class RichDataFlavor<T> {

    final MimeType mimeType;

    RichDataFlavor(MimeType mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @return whether the dropped data holds this kind
     */
    abstract boolean isPresentedIn(Transferable transferable);

    abstract T read(Transferable transferable);

    IllegalStateException noSuitableFlavor() {
        return new IllegalStateException("No suitable data flavor for " + mimeType);
    }
}
