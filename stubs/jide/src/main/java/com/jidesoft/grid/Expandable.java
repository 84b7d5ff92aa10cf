// Stand-in for com.jidesoft.grid.Expandable (JIDE Grids, commercial, no registry serves it): something with children that can be expanded.
package com.jidesoft.grid;

import java.util.List;

/**
 * Has children, which show while it is expanded.
 */
public interface Expandable {

    List<?> getChildren();

    void setChildren(List<?> children);

    boolean hasChildren();

    boolean isExpanded();

    void setExpanded(boolean expanded);

    /**
     * @return whether it can be expanded at all
     */
    boolean isExpandable();
}
