package com.garvozo.ignition.client.sqltags.tree;

import javax.swing.Icon;

/**
 * Implemented by tree nodes that choose their own icon, which may differ for the selected and
 * unselected state.
 */
public interface IconProvidingNode {

  /**
   * Returns a suitable Icon for this node, based on whether the selected state.
   * @param selected  the selection state
   * @return a suitable icon for the current selection state
   */
  public Icon getNodeIcon(boolean selected);

}
