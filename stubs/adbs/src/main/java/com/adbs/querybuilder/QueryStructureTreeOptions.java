// Part of the stand-in for the commercial SQL query builder (com.adbs.querybuilder, no registry serves it): options of the query structure tree.
package com.adbs.querybuilder;

/**
 * Options of the tree that shows the structure of the query (its union parts and their tables).
 */
public class QueryStructureTreeOptions {

    private final Runnable onChange;
    private boolean treeVisible = true;

    QueryStructureTreeOptions(Runnable onChange) {
        this.onChange = onChange;
    }

    public boolean isTreeVisible() {
        return treeVisible;
    }

    public void setTreeVisible(boolean treeVisible) {
        this.treeVisible = treeVisible;
        onChange.run();
    }
}
