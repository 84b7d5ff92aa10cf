/*
 * Swing tree model for the OPC browser whose root is a folder node fed by an OpcBrowseExecutor.
 * refresh reloads that root. Nodes are sorted with the comparator, which reads the current sort
 * mode on every call.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.common.opc.BrowseElement;
import com.jidesoft.comparator.AlphanumComparator;

import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class OPCTreeModel extends DefaultTreeModel {

    public enum Sort {
        NATURAL, ALPHANUM, ALPHANUMREV
    }

    private boolean initialized = false;
    private AbstractOPCTreeNode root;
    private Sort sort = Sort.ALPHANUM;
    /**
     * Nodes of different kinds are ordered by enum position, so servers come before branches and
     * branches before items. Within one kind the sort mode decides, and NATURAL is a
     * case-insensitive comparison of toString.
     */
    private Comparator<OPCTreeNode> comparator = new Comparator<OPCTreeNode>() {
        public int compare(OPCTreeNode o1, OPCTreeNode o2) {
            if (o1.getItemType() == o2.getItemType()) {
                switch (sort) {
                    case ALPHANUM:
                        return new AlphanumComparator(false).compare(o1.toString(), o2.toString());
                    case ALPHANUMREV:
                        return new AlphanumComparator(false).compare(o2.toString(), o1.toString());
                    default:
                        return o1.toString().compareToIgnoreCase(o2.toString());
                }
            } else {
                return o1.getItemType().compareTo(o2.getItemType());

            }
        }
    };


    public OPCTreeModel(OpcBrowseExecutor browser) {
        // The placeholder root is replaced by setRoot below; setAsksAllowsChildren makes
        // DefaultTreeModel judge leaves by getAllowsChildren instead of by child count.
        super(new DefaultMutableTreeNode());
        setAsksAllowsChildren(true);
        // Runs while root is still null, so it only stores NATURAL, replacing the field's ALPHANUM
        // default.
        setSort(Sort.NATURAL);
        OPCFolderNode root = new OPCFolderNode(browser, this, null, new BrowseElement(0));

        setRoot(root);
    }

    public void refresh() {
        if (root != null) {
            root.reload();
        }
    }

    @Override
    public AbstractOPCTreeNode getRoot() {
        return root;
    }

    /**
     * Keeps the typed field and the superclass root in step so that getRoot can return the
     * narrower type.
     */
    public void setRoot(AbstractOPCTreeNode root) {
        this.root = root;
        super.setRoot(root);
    }

    public Sort getSort() {
        return sort;
    }

    protected void setSort(Sort sort) {
        this.sort = sort;
        if (root != null) {
            root.sortChildren(getComparator());
        }
    }

    public Comparator<OPCTreeNode> getComparator() {
        return comparator;
    }
}
