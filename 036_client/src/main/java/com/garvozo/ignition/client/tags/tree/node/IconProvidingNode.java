/*
 * Lets a tree node supply its own icon for the expanded and selected states.
 */
package com.garvozo.ignition.client.tags.tree.node;

import javax.swing.Icon;

public interface IconProvidingNode {
    Icon getNodeIcon(boolean expanded, boolean selected);
}
