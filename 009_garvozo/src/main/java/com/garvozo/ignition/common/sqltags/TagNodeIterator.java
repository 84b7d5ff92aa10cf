/*
 * Walks a TagNode's children one position at a time. Each hasNext() call that follows a next()
 * takes the next child from the list. When that child is a Folder with children, hasNext() builds
 * a nested TagNodeIterator over it and answers from that nested iterator. A root of null, or a
 * step that finds no non-empty folder, leaves the answer false.
 */
package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.types.TagType;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the children of a tag node.
 */
public class TagNodeIterator implements Iterator<Tag> {
	private TagNode node;
	private List<? extends TagNode> children;
	private Iterator<Tag> childItr;
	private int currentPos = 0;
	/**
	 * Set again by next(), so calling hasNext() several times in a row consumes only one child.
	 */
	private boolean moveForward = true;
	Tag nextRes;

	public TagNodeIterator(TagNode root) {
		node = root;
		children = (root != null) ? root.getChildren() : null;
	}

	@Override
	public boolean hasNext() {
		if (moveForward && children != null && currentPos < children.size()) {
			moveForward = false;
			TagNode cur = children.get(currentPos++);
			if (cur.getType() == TagType.Folder && cur.getChildren().size() > 0) {
				// A child that is not a non-empty Folder leaves the previous nested iterator, or
				// null, in place.
				childItr = new TagNodeIterator(cur);
			}
		}
		
		return (node != null && children != null && childItr != null && childItr.hasNext());
	}

	@Override
	public Tag next() {
		// Re-arms hasNext() so that its next call moves to the following child.
		moveForward = true;
		return null;
	}

	@Override
	public void remove() {
	}

}
