/*
 * Contract for a root node whose direct children can be allowed or blocked by name.
 */
package com.garvozo.ignition.client.tags.tree.node;

public interface FilterableRootNode {

    public void allow(String subNodeName);

    public void block(String subNodeName);

}
