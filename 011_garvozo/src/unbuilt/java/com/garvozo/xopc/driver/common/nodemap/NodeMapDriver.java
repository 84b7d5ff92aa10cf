/*
 * Gives drivers an address space held in memory as a map from address strings to browse nodes,
 * which the subclass fills in initialize() during construction. Connect and disconnect report
 * success at once, browse, read and write calls become request objects that are handed this
 * driver, and reads are always sent as one group. buildNode looks an address up under the map's
 * read lock, turns the found folder, object or variable into a Milo UaNode, adds it to the node
 * manager and stores it on the browse node, and shutdown later removes each stored node.
 */
package com.garvozo.xopc.driver.common.nodemap;

import com.garvozo.xopc.driver.api.AbstractDriver;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.browsing.DataVariableNode;
import com.garvozo.xopc.driver.api.browsing.FolderNode;
import com.garvozo.xopc.driver.api.browsing.ObjectNode;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.common.nodemap.requests.BrowseRequest;
import com.garvozo.xopc.driver.common.nodemap.requests.ReadRequest;
import com.garvozo.xopc.driver.common.nodemap.requests.WriteRequest;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.driver.util.Sequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.ValueRank;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;

/**
 * Convenience implementation of Driver that implements Connect, Disconnect, BuildNode, GetScheduledExecutor.<br/>
 * <br/>Your subclasses need to implement the initialization that builds the node maps.
 *
 */
public abstract class NodeMapDriver extends AbstractDriver<Integer> {

    private final FolderNode rootNode = new FolderNode("root");
    private final Sequence transactionSequence = new Sequence();

    /**
     * Keys are the address strings given to buildNode; an address with no entry makes buildNode
     * throw AddressNotFoundException.
     */
    private Map<String, BrowseNode> nodes = new HashMap<String, BrowseNode>();

    /**
     * The true argument makes the lock fair, so waiting readers and writers get it roughly in
     * arrival order instead of writers possibly being starved.
     */
    private final ReadWriteLock nodeMapLock = new ReentrantReadWriteLock(true);

    /**
     * Constructor.
     * @param driverContext the DriverContext for this driver.
     */
    protected NodeMapDriver(DriverContext driverContext) {
        super(driverContext);
        // initialize() runs from inside this constructor, after this class's field initializers,
        // so rootNode, nodes and the lock already exist; subclass field initializers and
        // constructor bodies have not run yet, so a subclass must not rely on its own fields here.
        initialize();
    }

    /**
     * The driver must build a tree starting at the root node.
     */
    protected abstract void initialize();

    public Sequence getTransactionSequence() {
        return transactionSequence;
    }

    /**
     * The finished message goes to the superclass's messageArrived; because getRequestKey returns
     * the message itself, this Integer is also the key of the request it completes.
     */
    public void messageDone(Integer message) {
        super.messageArrived(message);
    }

    public ReadWriteLock getNodeMapLock() {
        return nodeMapLock;
    }

    public Map<String, BrowseNode> getNodeMap() {
        return nodes;
    }

    public FolderNode getRootNode() {
        return rootNode;
    }

    @Override
    protected void connect() {
        notifyConnectSucceeded();
    }

    @Override
    protected void disconnect() {
        notifyDisconnectDone();
    }

    @Override
    protected Request<Integer> createBrowseRequest(BrowseOperation browseOp) {
        return new BrowseRequest(this, browseOp);
    }

    @Override
    protected Request<Integer> createReadRequest(List<? extends ReadItem> items) {
        return new ReadRequest(this, items);
    }

    @Override
    protected Request<Integer> createWriteRequest(List<? extends WriteItem> items) {
        return new WriteRequest(this, items);
    }

    @Override
    protected Integer getRequestKey(Integer message) {
        return message;
    }

    @Override
    protected boolean isBrowsingSupported() {
        return true;
    }

    @Override
    protected boolean isOfflineBrowsingSupported() {
        return false;
    }

    @Override
    protected List<List<? extends ReadItem>> optimizeRead(List<? extends ReadItem> items) {

        // All items go into a single read group
        List<List<? extends ReadItem>> optimized = new ArrayList<List<? extends ReadItem>>();
        // The caller's list is added unchanged, so the result always holds exactly one group, even
        // when the list is empty.
        optimized.add(items);

        return optimized;
    }

    /**
     * Build a UaNode from the NodeMap, and add it to the NodeManager.
     */
    @Override
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {

        // Nodes can only be built while the state is Connected; in any other state the exception
        // text carries the current state, for example "DriverState: Disconnected".
        checkConnectionState();
        BrowseNode browseNode = checkAddress(address);

        UaNode uaNode;
        // A FolderNode becomes a UaFolderNode, an ObjectNode becomes an object of BaseObjectType,
        // and any other node is cast to DataVariableNode, so a node of another kind fails here
        // with a ClassCastException; all browse names use namespace index 1.
        if (browseNode instanceof FolderNode) {

            uaNode = new UaFolderNode(
                    nodeContext,
                    nodeId,
                    new QualifiedName(1, browseNode.getBrowseName()),
                    new LocalizedText(browseNode.getDisplayName()));

        } else if (browseNode instanceof ObjectNode) {

            uaNode = UaObjectNode.builder(nodeContext)
                    .setNodeId(nodeId)
                    .setBrowseName(new QualifiedName(1, browseNode.getBrowseName()))
                    .setDisplayName(new LocalizedText(browseNode.getDisplayName()))
                    .setTypeDefinition(Identifiers.BaseObjectType)
                    .build();

        } else { // variable

            DataVariableNode vNode = (DataVariableNode) browseNode;

            uaNode = UaVariableNode.builder(nodeContext)
                    .setNodeId(nodeId)
                    .setBrowseName(new QualifiedName(1, browseNode.getBrowseName()))
                    .setDisplayName(new LocalizedText(browseNode.getDisplayName()))
                    .setDataType(vNode.getDataType().getNodeId())
                    .setTypeDefinition(Identifiers.BaseDataVariableType)
                    .setValue(vNode.getValue())
                    .setValueRank(vNode.getArrayLength() > 0 ? ValueRank.OneDimension.getValue() : ValueRank.Scalar.getValue())
                    .setAccessLevel(AccessLevel.READ_WRITE)
                    .build();
        }

        // The UaNode is stored on the browse node only after it is added, and shutdown uses that
        // stored node to decide what to remove.
        nodeManager.addNode(uaNode);
        browseNode.setUANode(uaNode);
    }

    private void checkConnectionState() throws AddressNotFoundException {
        if (getDriverState() != DriverState.Connected)
            throw new AddressNotFoundException(String.format("DriverState: %s", getDriverState()));
    }

    private BrowseNode checkAddress(String address) throws AddressNotFoundException {

        BrowseNode node = null;
        // Only the map lookup holds the read lock; the null check and the throw run after the lock
        // is released.
        nodeMapLock.readLock().lock();
        try {
            node = nodes.get(address);
        } finally {
            nodeMapLock.readLock().unlock();
        }

        if (node == null)
            throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));

        return node;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return executor;
    }

    @Override
    public void shutdown() {
        // The superclass shuts down first, then each browse node built by buildNode has its UaNode
        // removed from the node manager under the read lock; nodes never built have no UaNode and
        // are skipped.
        super.shutdown();
        nodeMapLock.readLock().lock();
        try {
            for (BrowseNode node : getNodeMap().values()) {
                if (node.getUANode() != null)
                    nodeManager.removeNode(node.getUANode().getNodeId());
            }
        } finally {
            nodeMapLock.readLock().unlock();
        }
    }
}
