package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

/**
 * Tree node that exposes the current qualified value of its tag.
 */
public interface ValueNode {

	public QualifiedValue getValue();

	/**
	 * Whether the node's value means something to show or edit: true for tags and for the
	 * properties and elements of their values; false for folders, UDT definitions and instances and
	 * other containers, whose value is only a placeholder.
	 */
	public default boolean isValueRelevant() {
		if (this instanceof BrowseTreeNode node) {
			TagObjectType type = node.getTagType();
			return type == TagObjectType.AtomicTag || type == TagObjectType.Property || type == TagObjectType.Node;
		}
		return getValue() != null;
	}

}
