package com.garvozo.ignition.client.util.gui.tree;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.IExceptionFacade;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.exceptions.DefaultNotDefinedException;

import java.awt.EventQueue;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

/**
 * <p>Abstract base class for asynchronously loading tree nodes that are backed by something that takes a bit to retrieve
 * its data. Some visual feedback is given to the user for UI responsiveness. The method {@link #loadChildren()} is
 * run asynchronously on a single, static thread pool.</p>
 * <p/>
 * <p>When threading with the UI, generally pass in nodes that are thread-safe, e.g. a moment-in-time snapshot of a
 * configuration, all the way down the line.
 *
 */
public abstract class AbstractAsynchronousTreeNode<T extends TreeNode> implements AsynchronousTreeNode {
    /** A fairly generic animated node displayed in the tree while we're waiting for data to load. */
    protected T loadingNode;
    protected T errorNode;
    protected DefaultTreeModel treeModel;
    protected List<T> nodeList;

    protected enum LoadingStatus {
        NOT_LOADED, LOADING, ERROR, LOADED
    }

    private LoadingStatus status = LoadingStatus.NOT_LOADED;

    /**
     * One static single-thread executor is shared by every node in every tree, so loads run one at
     * a time in submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TreeLoader"));
    private Logger log = Logger.getLogger("Client.AsyncTreeNode");
    protected T parent;

    public AbstractAsynchronousTreeNode(DefaultTreeModel treeModel, T parent) {
        this.treeModel = treeModel;
        this.parent = parent;
        // Created once and reused as child 0 while loading, because getIndex compares by identity.
        loadingNode = newLoadingNode();
    }

    protected abstract T newLoadingNode();

    protected abstract T newErrorNode(Throwable t);

    /**
     * This is the method subclasses must implement. Run in the async thread.
     *
     * @return the children for this tree node
     * @throws Exception if there was an error retrieving the children. This node's children will be replaced by
     *                   {@link #newErrorNode(Throwable)}.
     */
    protected abstract List<T> loadChildren() throws Exception;

    // The runnable that gets wired up to the thread for our async tree-node loading
    private class Loader implements Runnable {
        /**
         * Synchronous runs deliver the result on the calling thread. Otherwise the result is
         * posted to the event queue. The canceled flag is checked just before delivery, so a
         * replaced loader never overwrites the node's state.
         */
        boolean synchronous = false;
        boolean canceled = false;

        public Loader(boolean synchronous) {
            this.synchronous = synchronous;
        }

        public void run() {
            try {
                log.debug(String.format("'%s' loader running.", AbstractAsynchronousTreeNode.this.toString()));
                final List<T> nodeList = loadChildren();

                // loadDone and loadError change the tree model, so asynchronous results are handed
                // to the UI thread.
                if (!synchronous) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            if (!canceled) {
                                loadDone(nodeList);
                            }
                        }
                    });
                } else {
                    if (!canceled) {
                        loadDone(nodeList);
                    }
                }
            } catch (final Exception ex) {
                if (!synchronous) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            if (!canceled) {
                                loadError(ex);
                            }
                        }
                    });
                } else {
                    if (!canceled) {
                        loadError(ex);
                    }
                }
            }
        }

        void cancel() {
            canceled = true;
        }
    }

    Loader loadRunner;
    Future loadFuture;


    /**
     * If loading was successful and this node's children were retrieved, this method is called in the UI thread
     * when they have been retrieved.
     *
     * @param nodeList the newly-retrieved children
     */
    protected void loadDone(List<T> nodeList) {
        log.debug(String.format("'%s' load done. %s -> LOADED", this, status));
        // Only a LOADING node was registered for animation, so only a LOADING node is
        // deregistered.
        if (status == LoadingStatus.LOADING) {
            AnimatedTreeUtility.getInstance().deregisterNode(this);
        }
        status = LoadingStatus.LOADED;
        loadFuture = null;
        this.nodeList = nodeList;
        // nodeList is assigned before the event fires, so listeners read the new children.
        treeModel.nodeStructureChanged(this);
    }

    /**
     * If an error occured retrieving children (the async loader ended with an exception), this method is called
     * with that exception. This method sets the contents of this node to the error node.
     *
     * @param ex the captured exception
     */
    protected void loadError(Exception ex) {
        log.debug(String.format("'%s' load done. %s -> ERROR", this, status));
        if (status == LoadingStatus.LOADING) {
            AnimatedTreeUtility.getInstance().deregisterNode(this);
        }
        status = LoadingStatus.ERROR;
        loadFuture = null;

        // This must be set before the event fires, because getChildAt returns it as child 0 in the
        // ERROR state.
        errorNode = newErrorNode(ex);
        treeModel.nodeStructureChanged(this);

        // The error is not shown when a GatewayException wraps a DefaultNotDefinedException. The
        // node still displays the error node.
        if (!(ex instanceof GatewayException) ||
                ex.getCause() == null ||
                !(ex.getCause() instanceof IExceptionFacade) ||
                !((IExceptionFacade) ex.getCause()).getOriginalClassname().equalsIgnoreCase(DefaultNotDefinedException.class.getName())) {
            showLoadingError(ex);
        }
    }

    /**
     * Hook for subclasses. It does nothing by default.
     */
    protected void showLoadingError(Exception ex) {
    }

    /**
     * Check for this node's children. If they are already loading, returns. If they have not been loaded, kicks
     * off the asynchronous retrieval of them.
     *
     * @param force if true will retrieve the children again, even if they have already been retrieved
     */
    protected void checkChildren(final boolean force) {
        // Tree queries call this often. A load in progress is restarted only when forced.
        if (!force && status == LoadingStatus.LOADING) {
            return;
        }

        if (status == LoadingStatus.NOT_LOADED || force) {
            log.debug(String.format("'%s' checking children. status=%s, force=%s", this, status, force));
            final LoadingStatus oldStatus = status;
            status = LoadingStatus.LOADING;
            // The node is registered for animation only on entering LOADING. A forced reload
            // during a load does not post this again.
            if (oldStatus != LoadingStatus.LOADING) {
                // Deferred to the event queue, so the structure change is not fired while the tree
                // is still querying this node.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        treeModel.nodeStructureChanged(AbstractAsynchronousTreeNode.this);
                        AnimatedTreeUtility.getInstance().registerNode(AbstractAsynchronousTreeNode.this, treeModel);
                    }
                });

            }
            // The replaced loader is both interrupted and flagged. If it still finishes, its
            // result is dropped.
            if (force && oldStatus == LoadingStatus.LOADING && loadFuture != null && loadRunner != null) {
                loadFuture.cancel(true);
                loadRunner.cancel();
            }
            // Status stays LOADING until this loader delivers a result or an error.
            loadRunner = new Loader(false);
            loadFuture = executor.submit(loadRunner);
        }
    }

    /**
     * Loads and delivers on the caller's thread, replacing any pending asynchronous load. Returns
     * at once when LOADED. An ERROR node is loaded again.
     */
    public void blockLoad() {
        if (status == LoadingStatus.LOADED) {
            return;
        }
        log.debug(String.format("'%s' blockLoad(). status=%s", this, status));

        if (status == LoadingStatus.LOADING) {
            loadFuture.cancel(true);
            loadRunner.cancel();
        }

        Runnable loader = new Loader(true);
        loader.run();
    }


    public T getChildAt(int idx) {
        checkChildren(false);
        // While loading or in error, the node has exactly one child at index 0. Any other index
        // gets null.
        if (status == LoadingStatus.LOADING)
            return idx == 0 ? loadingNode : null;
        else if (status == LoadingStatus.ERROR)
            return idx == 0 ? errorNode : null;
        return nodeList.get(idx);
    }

    public T getParent() {
        return parent;
    }

    public void reload() {
        checkChildren(true);
    }

    public Enumeration children() {
        checkChildren(false);
        if (status == LoadingStatus.LOADING) {
            return new SingleItemEnumeration(loadingNode);
        } else if (status == LoadingStatus.ERROR) {
            return new SingleItemEnumeration(errorNode);
        }
        return Collections.enumeration(nodeList);
    }

    /**
     * Sorts in place, and recurses only into children loaded now. A later load replaces nodeList
     * unsorted.
     */
    public void sortChildren(Comparator<T> comparator) {
        if (nodeList != null) {
            Collections.sort(nodeList, comparator);
            for (T node : nodeList) {
                if (node instanceof AbstractAsynchronousTreeNode) {
                    ((AbstractAsynchronousTreeNode<T>) node).sortChildren(comparator);
                }
            }
        }
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public int getChildCount() {
        checkChildren(false);
        if (status == LoadingStatus.LOADED) {
            return nodeList == null ? 0 : nodeList.size();
        }
        // After checkChildren the status is LOADING, ERROR or LOADED. The first two always show
        // one placeholder child.
        return 1;
    }

    public int getIndex(TreeNode node) {
        checkChildren(false);
        if (status == LoadingStatus.LOADING) {
            return node == loadingNode ? 0 : -1;
        } else if (status == LoadingStatus.ERROR) {
            return node == errorNode ? 0 : -1;
        }
        return nodeList.indexOf(node);

    }

    public boolean isLeaf() {
        checkChildren(false);
        // The placeholder counts as a child, so the node is a leaf only when it is loaded with no
        // children.
        return getChildCount() == 0;
    }
}
