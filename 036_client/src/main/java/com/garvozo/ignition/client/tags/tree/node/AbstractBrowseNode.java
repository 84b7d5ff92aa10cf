/*
 * Base class for tag tree nodes that load their children lazily, off the Swing thread, and show
 * one placeholder child while a load runs or after it fails. The field childStatus decides what
 * children(), getChildCount(), getIndex() and getChildAt() report: nothing when NOT_LOADED, the
 * single loadingNode or errorNode when LOADING or ERROR, and nodeList when LOADED.
 * loadChildrenWithStatus sets LOADING, queues a repaint and spinner registration on the event
 * queue, then runs a Loader either inline or on one static single-thread executor. The Loader
 * calls the subclass's executeChildrenBrowse, installs the children through createNodeMap and
 * passes the result to loadDone or loadError, through the event queue when asynchronous. A Loader
 * that has been cancelled drops its result.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.client.util.gui.tree.AnimatedTreeUtility;
import com.garvozo.ignition.client.util.gui.tree.SingleItemEnumeration;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.EventQueue;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public abstract class AbstractBrowseNode implements BrowseTreeNode {
    /**
     * Child-loading states. A node moves from NOT_LOADED to LOADING and then to LOADED or ERROR. A
     * forced load can move it back to LOADING from any state.
     */
    protected enum LoadingStatus {
        NOT_LOADED,
        LOADING,
        ERROR,
        LOADED,
    }

    public static final Set<TagObjectType> folderTypes = ImmutableSet.of(
            TagObjectType.Folder,
            TagObjectType.UdtInstance,
            TagObjectType.UdtType
    );

    protected static LoggerEx log = LoggerEx.newBuilder().build(AbstractBrowseNode.class);
    public static BrowseTreeComparator TAG_COMP = new BrowseTreeComparator();
    protected TagTreeModel treeModel;
    /**
     * This node's position in its parent, kept in a one-element array so fireLightweightChange can
     * pass it straight to treeModel.nodesChanged. The value -1 means the node isn't installed.
     */
    protected int[] parentIndex = {-1};
    protected boolean visible = false;
    protected LoadingStatus childStatus = LoadingStatus.NOT_LOADED;
    /**
     * The single placeholder child reported while childStatus is LOADING.
     */
    protected LoadingNode loadingNode = new LoadingNode(this);
    /**
     * Created on the first failure and reused afterwards, so its tooltip keeps the text of the
     * first exception.
     */
    protected ErrorNode errorNode;
    protected NodeBrowseInfo info;
    /**
     * Assigned only by loadDone, so it is null until the first successful load and keeps the old
     * list during a reload.
     */
    protected List<? extends BrowseTreeNode> nodeList;
    /**
     * Maps each child's lower-cased name to its list index and node, for case-insensitive lookups.
     * Like nodeList, it is replaced only by loadDone.
     */
    protected Map<String, NodeWrapper> nodeMap;
    /**
     * Static, so background browses from every node share one thread and run one at a time, in the
     * order they were submitted.
     */
    protected static ExecutorService executor = Executors.newSingleThreadExecutor(
        new NamedThreadFactory("Tags-TreeLoader")
    );
    /**
     * The current loader and its future, kept so a load replaced by a forced reload or by
     * blockLoad can be cancelled. loadDone and loadError clear loadFuture, and a synchronous load
     * never sets it.
     */
    protected Loader loadRunner;
    Future loadFuture;

    protected AbstractBrowseNode(NodeBrowseInfo info) {
        this.info = info;
    }

    public ClientContext getClientContext() {
        return treeModel == null ? null : treeModel.getContext();
    }

    @Override
    public NodeBrowseInfo getInfo() {
        return info;
    }

    @Override
    public TagPath getTagPath() {
        return getInfo().getFullPath();
    }

    /**
     * Installs each child into treeModel with its list position and indexes the named ones by
     * lower-cased name. A child with a null name is installed but can't be found by name. Names
     * that differ only in case collide and the later one wins: for ["Motor", "motor"] the map
     * holds only "motor" pointing to index 1.
     */
    protected Map<String, NodeWrapper> createNodeMap(List<? extends BrowseTreeNode> nodeList) {
        Map<String, NodeWrapper> treeNodeMap = new HashMap<>(nodeList.size());
        for (int i = 0; i < nodeList.size(); i++) {
            BrowseTreeNode node = nodeList.get(i);
            node.install(treeModel, i);
            if (node.getName() != null)
                treeNodeMap.put(node.getName().toLowerCase(), new NodeWrapper(i, node));
        }
        return treeNodeMap;
    }

    @Override
    public void maybeBrowseAsync() {
        // Starts nothing while LOADING or LOADED. From ERROR the unforced call also has no effect,
        // because loadChildrenWithStatus starts an unforced load only from NOT_LOADED.
        if (childStatus != LoadingStatus.LOADING && childStatus != LoadingStatus.LOADED)
            loadChildrenAsync(false);
    }

    /**
     * Supplies the child nodes and may run on the loader thread. A thrown exception leads to
     * loadError. A null return delivers no result, so the node stays in LOADING.
     */
    protected abstract List<BrowseTreeNode> executeChildrenBrowse() throws Exception;

    /**
     * The spinner was registered when the node entered LOADING, so it is deregistered only if the
     * node is still in that state. The new list is stored before the structure-change event, so
     * the tree reads the new children when it handles that event.
     */
    protected synchronized void loadDone(List<? extends BrowseTreeNode> nodeList, Map<String, NodeWrapper> nodeMap) {
        if (childStatus == LoadingStatus.LOADING)
            AnimatedTreeUtility.getInstance().deregisterNode(this);

        logLoaded();
        childStatus = LoadingStatus.LOADED;
        loadFuture = null;
        this.nodeList = nodeList;
        this.nodeMap = nodeMap;

        if (EventQueue.isDispatchThread())
            treeModel.nodeStructureChanged(this);
        else
            EventQueue.invokeLater(() -> treeModel.nodeStructureChanged(this));

        // Wakes any thread waiting on this node's monitor for a load to finish.
        notifyAll();
    }

    /**
     * Logs only at debug level, and logs nothing while nodeList is null.
     */
    protected void logLoaded() {
        if (log.isDebugEnabled() && nodeList != null) {
            log.debug(String.format(
                "[%s] Load operation completed. Node list size: %d (%s)",
                getTagPath(),
                nodeList.size(),
                nodeList.toString()
            ));
        }
    }

    /**
     * Leaves nodeList and nodeMap untouched. children() and getChildCount() still switch to the
     * single errorNode because childStatus is now ERROR.
     */
    protected synchronized void loadError(Exception ex) {
        if (childStatus == LoadingStatus.LOADING)
            AnimatedTreeUtility.getInstance().deregisterNode(this);
        childStatus = LoadingStatus.ERROR;
        loadFuture = null;
        if (errorNode == null)
            errorNode = new ErrorNode(this, ex.toString());

        log.error("Error loading children of node: " + getName(), ex);

        if (EventQueue.isDispatchThread()) {
            treeModel.nodeStructureChanged(this);
        } else {
            EventQueue.invokeLater(() -> treeModel.nodeStructureChanged(this));
        }
    }

    /**
     * Synchronized so the status check and update in loadChildrenWithStatus cannot interleave with
     * loadDone, loadError or blockLoad on this node.
     */
    protected synchronized void loadChildrenAsync(boolean force) {
        loadChildrenWithStatus(force, false);
    }

    /**
     * Without force, a load starts only from NOT_LOADED. With force, a load starts from any state
     * and replaces one already running. For example, a forced call while LOADING keeps oldStatus
     * LOADING, skips the repaint and registration, cancels the old loader and launches a new one.
     */
    protected void loadChildrenWithStatus(boolean force, boolean synchronous) {
        if (!force && childStatus == LoadingStatus.LOADING)
            return;

        if (childStatus == LoadingStatus.NOT_LOADED || force) {
            final LoadingStatus oldStatus = childStatus;

            // At debug level only, logs a warning with a stack trace when a load is started from a
            // thread other than the event dispatch thread.
            if (log.isDebugEnabled() && !EventQueue.isDispatchThread()) {
                log.warn(String.format("Node[%s].checkChildren(%b) called when not EDT.", this, force), new Exception());
            }

            childStatus = LoadingStatus.LOADING;

            // Runs only on entering LOADING. The repaint shows loadingNode and the spinner is
            // registered once; repeating this would register the same node twice.
            if (oldStatus != LoadingStatus.LOADING) {
                EventQueue.invokeLater(() -> {
                    treeModel.nodeStructureChanged(AbstractBrowseNode.this);
                    AnimatedTreeUtility.getInstance()
                        .registerNode(AbstractBrowseNode.this, (DefaultTreeModel)treeModel);
                });
            }

            // Both calls are needed. Cancelling the future interrupts or unschedules the task, and
            // cancel() makes any result callback already queued on the event queue drop its
            // result.
            if (force && oldStatus == LoadingStatus.LOADING && loadFuture != null && loadRunner != null) {
                if (log.isDebugEnabled())
                    log.debug(String.format("[%s] Cancelling previous load operation.", getTagPath()));
                loadFuture.cancel(true);
                loadRunner.cancel();
            }
            if (log.isDebugEnabled())
                log.debug(String.format("[%s] Launching new load operation.", getTagPath()));

            // A synchronous load runs doRun on the calling thread, which calls loadDone or
            // loadError directly instead of through the event queue.
            loadRunner = createLoader(synchronous);
            if (!synchronous)
                loadFuture = executor.submit(loadRunner);
            else
                loadRunner.doRun();
        }
    }

    @Override
    public synchronized void blockLoad() {
        if (childStatus == LoadingStatus.LOADED)
            return;

        if (childStatus == LoadingStatus.LOADING) {
            loadFuture.cancel(true);
            loadRunner.cancel();
        }

        Runnable loader = createLoader(true);
        loader.run();
    }

    /**
     * Subclasses can override this to supply their own Loader.
     */
    protected Loader createLoader(boolean synchronous) {
        return new Loader(synchronous);
    }

    @Override
    public Enumeration children() {
        if (childStatus == LoadingStatus.NOT_LOADED)
            return Collections.emptyEnumeration();
        if (childStatus == LoadingStatus.LOADING)
            return new SingleItemEnumeration(loadingNode);
        if (childStatus == LoadingStatus.ERROR)
            return new SingleItemEnumeration(errorNode);
        return Collections.enumeration(nodeList);
    }

    @Override
    public int getChildCount() {
        if (childStatus == LoadingStatus.NOT_LOADED)
            return 0;
        else if (childStatus == LoadingStatus.LOADED)
            return nodeList.size();
        else // ERROR, LOADING
            return 1;
    }

    @Override
    public int getIndex(TreeNode node) {
        if (childStatus == LoadingStatus.LOADING)
            return (node == loadingNode ? 0 : -1);
        else if (childStatus == LoadingStatus.ERROR)
            return (node == errorNode ? 0 : -1);
        else if (node instanceof BrowseTreeNode) {
            String name = ((BrowseTreeNode) node).getName();
            if (name != null && nodeMap != null) {
                NodeWrapper w = nodeMap.get(name.toLowerCase());
                if (w != null)
                    return w.getIndex();
                else
                    return nodeList.indexOf(node);
            } else {
                return -1;
            }
        } else
            return -1;
    }

    @Override
    public boolean hasChild(String name) {
        // Case-insensitive, and based only on nodeMap, so after an error or during a reload it
        // still answers from the last successful load.
        return ((nodeMap != null) && (nodeMap.get(name.toLowerCase()) != null));
    }

    @Override
    public BrowseTreeNode findChildNodeByName(@Nonnull String name) {
        BrowseTreeNode ret = null;
        if (childStatus == LoadingStatus.LOADED) {
            NodeWrapper w = nodeMap.get(name.toLowerCase());
            if (w != null) {
                ret = w.getNode();
            }
        }
        return ret;
    }

    @Override
    public BrowseTreeNode getChildAt(int idx) {
        if (childStatus == LoadingStatus.NOT_LOADED)
            return null;
        else if (childStatus == LoadingStatus.LOADING) {
            if (idx != 0)
                log.warn(String.format("Node[%s] was asked for child %d while status=%s.", this, idx, childStatus));
            return loadingNode;
        } else if (childStatus == LoadingStatus.ERROR) {
            if (idx != 0)
                log.warn(String.format("Node[%s] was asked for child %d while status=%s.", this, idx, childStatus));
            return errorNode;
        } else
            return nodeList.get(idx);
    }

    @Override
    public boolean isLeaf() {
        // Always false here, since getAllowsChildren is true, so a node that hasn't loaded yet can
        // still be expanded.
        return !getAllowsChildren();
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public void install(TagTreeModel model, int index) {
        treeModel = model;
        parentIndex = new int[]{index};
    }

    public ClientTagManager getManager() {
        return treeModel == null ? null : treeModel.getTagManager();
    }

    @Override
    public void uninstall() {
        parentIndex = new int[]{-1};
        setVisible(false);
        if (childStatus == LoadingStatus.LOADED) {
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).uninstall();
        }
    }

    @Override
    public void reload() {
        if (childStatus == LoadingStatus.LOADED) {
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).uninstall();
        }
        loadChildrenAsync(true);
    }

    public void reloadSynchronous() {
        if (childStatus == LoadingStatus.LOADED) {
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).uninstall();
        }
        blockLoad();
    }

    protected void fireNodeChanged() {
        treeModel.reload(this);
    }

    protected void fireLightweightChange() {
        // Notifies the parent that this node's own row changed. It is skipped when parentIndex is
        // -1, which means the node isn't installed.
        if (parentIndex[0] != -1)
            treeModel.nodesChanged(getParent(), parentIndex);
    }

    @Override
    public void setVisible(boolean visible) {
        // Stores the value and calls the hook only when the value actually changes.
        if (visible != this.visible) {
            this.visible = visible;
            notifyVisibilityChange();
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Hook for subclasses; it does nothing by default.
     */
    protected void notifyVisibilityChange() {

    }

    @Override
    public boolean equals(Object obj) {
        TagPath path = getTagPath();
        if (path == null) {
            return super.equals(obj);
        } else {
            if (obj instanceof BrowseTreeNode) {
                return this.getTagPath().equals(((BrowseTreeNode)obj).getTagPath());
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        TagPath path = getTagPath();
        if (path != null) {
            return path.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public String toString() {
        // Display text of the node. BrowseTreeComparator uses it to sort meta nodes.
        return (info == null ? super.toString() : info.getName());
    }

    @Override
    public boolean isMetaNode() {
        return false;
    }

    /**
     * Pairs a child with its index in nodeList, as stored in nodeMap.
     */
    protected static class NodeWrapper {
        int index;
        BrowseTreeNode node;

        public NodeWrapper(int index, BrowseTreeNode node) {
            this.index = index;
            this.node = node;
        }

        public int getIndex() {
            return index;
        }

        public BrowseTreeNode getNode() {
            return node;
        }
    }

    /**
     * The place of a node type in the tag tree's order, the one BrowseTreeComparator sorts by:
     * lower ranks first, a missing type last.
     */
    public static int getRank(TagObjectType type) {
        // Uses the declaration order of the TagObjectType constants.
        return type == null ? Integer.MAX_VALUE : type.ordinal();
    }

    /**
     * Sort order: null nodes last, then meta nodes first, sorted among themselves by display text.
     * Other nodes sort by type ordinal with a null type last, then by full tag path using
     * natural-number ordering, so "Tag2" comes before "Tag10".
     */
    public static class BrowseTreeComparator implements Comparator<BrowseTreeNode> {
        AlphanumComparator comp = new AlphanumComparator(false);

        @Override
        public int compare(BrowseTreeNode o1, BrowseTreeNode o2) {
            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            }

            if (o1.isMetaNode() && !o2.isMetaNode()) {
                return -1;
            } else if (o2.isMetaNode() && !o1.isMetaNode()) {
                return 1;
            } else if (o1.isMetaNode() && o2.isMetaNode()) {
                return comp.compare(o1.toString(), o2.toString());
            } else {
                TagObjectType type1 = o1.getTagType();
                TagObjectType type2 = o2.getTagType();
                if (type1 == null && type2 != null) {
                    return 1;
                } else if (type2 == null && type1 != null) {
                    return -1;
                } else {
                    if (type1 != type2) {
                        // Reached only when both types are non-null, because two null types count
                        // as equal and fall through to the path comparison.
                        return Integer.compare(type1.ordinal(), type2.ordinal());
                    }
                }
                return comp.compare(o1.getTagPath().toStringFull(), o2.getTagPath().toStringFull());
            }
        }
    }

    /**
     * Puts Folder types first. Unlike BrowseTreeComparator, it treats all other types as equal and
     * orders them only by full path.
     */
    public static class InfoComparator implements Comparator<InfoNode> {
        AlphanumComparator comp = new AlphanumComparator(false);

        @Override
        public int compare(InfoNode n1, InfoNode n2) {
            if (n1 == n2) {
                return 0;
            } else if (n1 == null) {
                return 1;
            } else if (n2 == null) {
                return -1;
            }

            TagObjectType type1 = n1.getTagType();
            TagObjectType type2 = n2.getTagType();

            if (type1 == TagObjectType.Folder && type2 != TagObjectType.Folder) {
                return -1;
            } else if (type1 != TagObjectType.Folder && type2 == TagObjectType.Folder) {
                return 1;
            } else {
                return comp.compare(n1.getInfo().getFullPath().toStringFull(), n2.getInfo().getFullPath().toStringFull());
            }
        }
    }

    /**
     * Runs one load of this node's children and delivers the result to the outer node.
     */
    protected class Loader implements Runnable {

        boolean synchronous = false;
        /**
         * Volatile because cancel is called on the caller's thread, while the flag is read on the
         * loader thread and in event-queue callbacks.
         */
        volatile boolean canceled = false;

        public Loader(boolean synchronous) {
            this.synchronous = synchronous;
        }

        /**
         * Browses, installs and indexes the children, then hands them to loadDone. A failure goes
         * to loadError. Each delivery first checks canceled, so a load that has been replaced
         * never overwrites a newer one.
         */
        public void doRun() {
            try {
                final List<? extends BrowseTreeNode> treeNodeList = executeChildrenBrowse();
                if (treeNodeList != null) {
                    final Map<String, NodeWrapper> treeNodeMap = createNodeMap(treeNodeList);
                    if (treeNodeMap != null) {
                        if (!synchronous) {
                            // The check runs when the callback executes, not when it is queued, so
                            // a cancel that comes after the browse finished still drops the
                            // result.
                            EventQueue.invokeLater(() -> {
                                if (!canceled)
                                    loadDone(treeNodeList, treeNodeMap);
                            });
                        } else {
                            if (!canceled)
                                loadDone(treeNodeList, treeNodeMap);
                        }
                    }
                }
            } catch (final Exception ex) {
                if (!synchronous) {
                    EventQueue.invokeLater(() -> {
                        if (!canceled)
                            loadError(ex);
                    });
                } else {
                    if (!canceled)
                        loadError(ex);
                }
            } catch (Throwable t) {
                // A Throwable that isn't an Exception is only logged, so the node stays in
                // LOADING.
                log.error("Unexpected exception.", t);
            }
        }

        void cancel() {
            canceled = true;
        }

        // Thread run method
        @Override
        public void run() {
            doRun();
        }
    }
}
