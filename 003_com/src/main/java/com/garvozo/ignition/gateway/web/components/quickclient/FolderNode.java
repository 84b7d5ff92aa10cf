/*
 * Tree folder whose children are loaded lazily: every child accessor first calls loadChildren(),
 * which fills the list once through the subclass hook and caches it. The cached list stays until
 * refresh() clears and reloads it. If a load throws, the error goes to the session and the folder
 * keeps whatever children were added before the exception, so it still renders.
 */
package com.garvozo.ignition.gateway.web.components.quickclient;

import com.garvozo.ignition.gateway.web.IgnitionSession;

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
        if( children == null ) {
            List<BaseNode> list = new ArrayList<BaseNode>();
            try {
                loadChildren(list);
            } catch (Exception ex) {
                // The partial list is still cached below, so a failed load is not retried until
                // refresh() is called.
                IgnitionSession.get().error(ex);
            }
            children = list;
        }
    }
    
    protected abstract void loadChildren(List<BaseNode> children) throws Exception;
        
    @Override
    @SuppressWarnings("unchecked")
    public Enumeration<? extends TreeNode> children() {
        loadChildren();
        return Collections.enumeration((List)children);
    }

    /**
     * Reloads at once rather than on the next access, so a load error shows up during the refresh
     * request itself.
     */
    public void refresh() {
        //Null out the children so that they're reloaded next time they're needed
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
