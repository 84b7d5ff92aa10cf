/*
 * Placeholder node shown while a parent's children are being fetched. It carries an optional
 * tooltip and returns null for child lookup, item type, provider, element and driver.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.client.util.gui.tree.DefaultLoadingNode;
import com.garvozo.ignition.common.opc.BrowseElement;

public class LoadingNode extends DefaultLoadingNode<OPCTreeNode> implements OPCTreeNode {

    /**
     * Stays null when built with the one-argument constructor, which is the form
     * AbstractOPCTreeNode uses.
     */
    String tooltip;

    public LoadingNode(OPCTreeNode parent) {
        super(parent);
    }

    public LoadingNode(OPCTreeNode parent, String tooltip) {
        super(parent);
        this.tooltip = tooltip;
    }

    @Override
    public OPCTreeNode getChildAt(int idx) {
        return null;
    }

    public OPCItemType getItemType() {
        return null;
    }

    public String getTooltipText() {
        return tooltip;
    }

    public String getProvider() {
        return null;
    }


    public BrowseElement getBrowseElement() {
        return null;
    }

    public String getDriverName() {
        return null;
    }
}
