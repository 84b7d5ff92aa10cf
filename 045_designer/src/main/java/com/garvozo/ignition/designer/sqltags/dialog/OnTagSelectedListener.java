/*
 * Callback that receives the browse tree nodes currently selected in a tag tree.
 */
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;

import java.util.List;

public interface OnTagSelectedListener {
    void tagSelectionChanged(List<BrowseTreeNode> selectedTags);
}
