/*
 * Placeholder node put in place of children when loading fails. It keeps an optional tooltip,
 * passes optional display text to the default error node, and returns null for child lookup, item
 * type, provider, element and driver.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.client.util.gui.tree.DefaultErrorNode;
import com.garvozo.ignition.common.opc.BrowseElement;

public class ErrorNode extends DefaultErrorNode<OPCTreeNode> implements OPCTreeNode {

    String tooltip;

    public ErrorNode(OPCTreeNode parent) {
        super(parent);
    }

    public ErrorNode(OPCTreeNode parent, String tooltip) {
        super(parent);
        this.tooltip = tooltip;
    }

    public ErrorNode(OPCTreeNode parent, String tooltip, String text) {
        super(parent, text);
        this.tooltip = tooltip;
    }

    /**
     * An error node never has children, so any index yields null.
     */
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
