/*
 * Tree node for one browse element (server, branch or item) whose children are found by browsing
 * with a request element built from it. Loaded children become new OPCFolderNodes; elements
 * without an item name are skipped. The children are sorted with the tree model's comparator when
 * the model is an OPCTreeModel, then regrouped so servers come first, then branches, then items.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.garvozo.ignition.common.opc.BrowseElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.Logger;

public class OPCFolderNode extends AbstractOPCTreeNode {
    BrowseElement elm;
    OPCItemType type;

    BrowseElement requestElm;

    public OPCFolderNode(OpcBrowseExecutor browser, DefaultTreeModel treeModel, OPCTreeNode parent, BrowseElement elm) {
        super(browser, treeModel, parent);
        this.elm = elm;

        // request element for browsing the children
        requestElm = elm.createRequestElement(3);

        // Only codes 0, 1 and 2 are accepted. Because children are built inside loadChildren, one
        // element with another code makes the whole child load throw.
        switch (elm.getItemType()) {
            case 0:
                type = OPCItemType.SERVER;
                break;
            case 1:
                type = OPCItemType.BRANCH;
                break;
            case 2:
                type = OPCItemType.ITEM;
                break;
            default:
                throw new IllegalArgumentException("Unknown item type: " + elm.getItemType());
        }
    }

    protected List<OPCTreeNode> loadChildren() throws Exception {
        Collection<BrowseElement> elms = browse(requestElm);

        List<OPCTreeNode> nodes = new ArrayList<OPCTreeNode>( elms.size() );
        for (BrowseElement elm : elms) {
            // Nameless elements are dropped with a warning that names this parent's item id.
            if (elm.getItemName() == null) {
                Logger.getLogger(getClass()).warn("Browse element has a null item name under " + getBrowseElement().getItemId());
                continue;
            }

            nodes.add(new OPCFolderNode(browser, treeModel, this, elm));
        }

        // Under any other model the browse order is kept before grouping.
        if (treeModel instanceof OPCTreeModel) {
            Collections.sort(nodes, ((OPCTreeModel)treeModel).getComparator());
        }

        class TypePredicate implements Predicate<OPCTreeNode> {

            OPCItemType type;
            private TypePredicate(OPCItemType type) {
                this.type = type;
            }

            @Override
            public boolean apply(OPCTreeNode input) {
                return input.getItemType() == type;
            }
        }
        
        // servers first, then branches, then items, each keeping the sorted order
        Iterator<OPCTreeNode> concat = Iterators.concat(
                Iterators.filter(nodes.iterator(),
                new TypePredicate(OPCItemType.SERVER)), 
                Iterators.filter(nodes.iterator(),
                new TypePredicate(OPCItemType.BRANCH)), 
                Iterators.filter(nodes.iterator(), new TypePredicate(OPCItemType.ITEM))
                );

        // Three filtered passes over one sorted list group by type while keeping each group's
        // order. For example, sorted [itemA, branchB, itemC] becomes [branchB, itemA, itemC]. The
        // returned list is fixed-size.
        return Arrays.asList(Iterators.toArray(concat, OPCTreeNode.class));
    }

    public OPCItemType getItemType() {
        return type;
    }

    public String toString() {
        return elm.getItemName();
    }

    /**
     * The item type doubles as the icon key, so servers, branches and items each map to their own
     * icon.
     */
    public Object getIconKey() {
        return type;
    }

    public BrowseElement getBrowseElement() {
        return elm;
    }
}
