// Stand-in for the engine's conversion of one kind of dropped data for the page.
package com.teamdev.jxbrowser.view.swing.internal.dnd;

import com.teamdev.jxbrowser.browser.internal.rpc.DropData;
import com.teamdev.jxbrowser.browser.internal.rpc.DropMetadata;

import java.awt.datatransfer.Transferable;
import java.util.List;

abstract class DataType {

    /**
     * Puts the dropped data of this kind into the drop.
     */
    public abstract void fillDropData(Transferable transferable, DropData.Builder dropData);

    /**
     * Says in the drop's metadata that it holds this kind.
     */
    public abstract void fillMetadata(DropMetadata.Builder metadata);

    protected abstract List<? extends RichDataFlavor<?>> supportedFlavors();
}
