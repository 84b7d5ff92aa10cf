package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * Tree node that exposes the current qualified value of its tag.
 */
public interface ValueNode {

	public QualifiedValue getValue();

}
