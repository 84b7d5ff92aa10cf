/*
 * Node contract for the OPC browser tree; it narrows getChildAt and getParent to OPCTreeNode so
 * callers need no casts.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.client.util.gui.tree.RenderableTreeNode;
import com.garvozo.ignition.common.opc.BrowseElement;

public interface OPCTreeNode extends RenderableTreeNode {
    OPCItemType getItemType();
    BrowseElement getBrowseElement();
    boolean isMetaNode();
    void reload();
    void blockLoad();

    @Override
    OPCTreeNode getChildAt(int index);

    @Override
    OPCTreeNode getParent();
}
