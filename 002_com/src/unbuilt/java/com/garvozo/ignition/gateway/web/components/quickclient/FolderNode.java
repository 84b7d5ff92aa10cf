/*
 * Lazily loads and caches a tree node's children for Swing TreeNode queries: the first call to
 * children, getChildAt, getChildCount or getIndex asks the subclass to fill a fresh list, and
 * later calls reuse that list until refresh. A failed load is reported as a session error and
 * keeps whatever was added before the failure, so the node stays that way until refresh.
 */
package com.garvozo.ignition.gateway.web.components.quickclient;

import com.garvozo.ignition.gateway.web.SRSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

public abstract class FolderNode extends BaseNode {
	
	protected List<BaseNode> children = null;
	
	public FolderNode(BaseNode parent) {
		super(parent);
	}

	protected void loadChildren() {
		if (children == null) {
			List<BaseNode> list = new ArrayList<BaseNode>();
			try {
				loadChildren(list);
			}
			catch (Exception ex) { 
				SRSession.get().error(ex);
			}
			children = list;
		}
	}
	
	protected abstract void loadChildren(List<BaseNode> children) throws Exception;
	
	public Enumeration<?> children() {
		loadChildren();
		return Collections.enumeration(children);
	}
		
	public void refresh() {
		children = null;
		loadChildren();
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		loadChildren();
		return children.get(childIndex);
	}

	@Override
	public int getChildCount() {
		loadChildren();
		return children.size();
	}

	@Override
	public int getIndex(TreeNode node) {
		loadChildren();
		return children.indexOf(node);
	}

	@Override
	public boolean isLeaf() {
		return false;
	}
}
