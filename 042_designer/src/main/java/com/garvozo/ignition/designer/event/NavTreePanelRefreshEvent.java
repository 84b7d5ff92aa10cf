package com.garvozo.ignition.designer.event;

import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;

import java.util.function.Predicate;

/**
 * Posted on the designer's UI event bus to have the project browser refresh the loaded nodes that
 * match the predicate.
 */
public class NavTreePanelRefreshEvent {

    /**
     * Nodes for which this returns true are refreshed; it is fixed when the event is made.
     */
    public final Predicate<AbstractNavTreeNode> predicate;

    public NavTreePanelRefreshEvent(Predicate<AbstractNavTreeNode> predicate) {
        this.predicate = predicate;
    }
}
