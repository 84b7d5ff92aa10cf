/*
 * Keeps a tree of driver tags addressed by string, mirrors each tag as an OPC UA variable node
 * under folder nodes for its path, and serves reads, writes and browses from that tree.
 * Subscriptions are served by polling: when the subscription model changes or a tag is added or
 * removed, rescheduleTagReads groups all subscription items into three poll periods, binds each
 * item to its tag through the item's address object, and replaces the running scheduled tasks.
 * Those tasks copy each bound tag's current value into its item on one scheduler thread. Shutdown
 * removes the nodes and then stops that thread.
 */
package com.garvozo.xopc.driver.api;

import com.google.common.collect.ArrayListMultimap;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.tags.DriverTag;
import com.garvozo.xopc.driver.api.tags.WritableDriverTag;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.driver.util.TagTree;
import com.garvozo.xopc.driver.util.TagTree.TagTreeNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.server.NodeManager;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;

import static java.lang.String.format;

/**
 * A convenience implementation of {@link Driver} which keeps a tag model and reads from it at regular intervals,
 * pushing each tag's value to the subscription items that reference it.
 */
public abstract class
        AbstractTagDriver implements Driver {


    /**
     * Each tree position carries the tag, if any, and the UA node built for it; folder levels
     * carry only a node.
     */
    private final TagTree<TagAndNode> tagTree = new TagTree<TagAndNode>();
    private final AtomicLong transactionSequence = new AtomicLong();
    /**
     * Guards scheduledTagReads so that cancelling the old tasks and scheduling the new ones happen
     * as one step when reschedules overlap.
     */
    private final Object scheduledReadLocks = new Object();
    /**
     * Futures of the running periodic reads, one per poll period in use; replaced as a whole on
     * each reschedule.
     */
    private final List<ScheduledFuture<?>> scheduledTagReads = new ArrayList<ScheduledFuture<?>>();

    /**
     * Single-threaded, so the periodic reads of all groups run one after another, never
     * concurrently.
     */
    private volatile ScheduledExecutorService executor;

    protected volatile Logger log;

    private final String deviceName;
    
    private final UaNodeContext nodeContext;
	private final NodeManager<UaNode> nodeManager;
    protected volatile DriverContext driverContext;



    protected AbstractTagDriver(DriverContext driverContext) {
		this.driverContext = driverContext;
        this.deviceName = driverContext.getDeviceName();

        this.nodeContext = driverContext.getNodeContext();
        this.nodeManager = nodeContext.getNodeManager();

        // Logger name includes the concrete class and the device, e.g. subclass Foo on device Dev
        // logs as drivers.Foo[Dev].
        this.log = Logger.getLogger(String.format("drivers.%s[%s]", getClass().getSimpleName(), deviceName));
        this.executor = Executors.newSingleThreadScheduledExecutor(
                TPC.newThreadFactory(format("%s-scheduled-tag-reads", deviceName), "OPC"));

        // register a subscription model change listener to reschedule tag reads as needed
        driverContext.getSubscriptionModel().addModelChangeListener(new DriverSubscriptionModel.ModelChangeListener() {
            @Override
            public void itemsAdded(List<? extends SubscriptionItem> added) {
                // Any added or removed subscription item regroups every item, not just the changed
                // ones.
                rescheduleTagReads();
            }

            @Override
            public void itemsRemoved(List<? extends SubscriptionItem> removed) {
                rescheduleTagReads();
            }
        });
    }
    

	@Override
    public void readItems(List<? extends ReadItem> items) {
        // Reads answer from each tag's current in-memory value; an address the tree does not
        // resolve gets a bad status code as its value.
        for (ReadItem item : items) {
            String address = item.getAddress();

            TagTreeNode<TagAndNode> tagNode = tagTree.findTag(address);
            if (tagNode != null && tagNode.getTag() != null) {
                item.setValue(tagNode.getTag().tag.getValue());
            }
            else {
                item.setValue(new DataValue(new StatusCode(0x803A0000L)));
            }
        }
    }

    @Override
    public void writeItems(List<? extends WriteItem> items) {
        for (WriteItem item : items) {
            String address = item.getAddress();
            
            TagTree.TagTreeNode<TagAndNode> tagNode = tagTree.findTag(address);
            if (tagNode != null && tagNode.getTag() != null) {
                DriverTag tag = tagNode.getTag().tag;
                // Only WritableDriverTag instances accept writes, and the status the tag returns
                // is passed back on the item.
                if (tag instanceof WritableDriverTag) {
                    StatusCode status = ((WritableDriverTag) tag).setValue(new DataValue(item.getWriteValue()));
                    item.setWriteStatus(status);
                }
                else {
                    item.setWriteStatus(new StatusCode(0x803B0000L)); // Bad_NotWritable
                }
            }
            else {
                // Unknown addresses report the same not-writable status as read-only tags.
                item.setWriteStatus(new StatusCode(0x803B0000L)); // Bad_NotWritable
            }
        }
    }

    @Override
    public void browse(BrowseOperation browseOperation) {
        List<String> children = new ArrayList<String>();

        String startingAddress = browseOperation.getStartingAddress();
        // A null or empty starting address browses from the root; an unknown address yields no
        // children but still completes with GOOD.
        TagTreeNode<TagAndNode> startingTag = TypeUtilities.isNullOrEmpty(startingAddress) ? tagTree.getRoot() : tagTree.findTag(startingAddress);

        if (startingTag != null) {
            for (TagTreeNode<TagAndNode> child : startingTag.getChildren()) {
                children.add(child.getAddress());
            }
        }

        browseOperation.browseDone(StatusCode.GOOD, children, UUID.randomUUID());
    }

    @Override
    public void shutdown() {
    	  // Nodes are removed before the executor stops because removeNodeR reschedules reads, and
    	  // scheduling on a shut-down executor is rejected.
    	  removeNodeR(tagTree.getRoot());
    	  executor.shutdown();
    }

    @Override
    public void buildNode(String address, NodeId nodeId)
            throws AddressNotFoundException {
    	// Only checks that the address exists; UA nodes are created in addDriverTag, not here.
    	if ( tagTree.findTag(address) == null)
            throw new AddressNotFoundException(format("No DriverTag for address \"%s\" found.", address));
    	
     }

    /**
     * Adds the tag to the tree, registers a UA variable node for it, walks up creating folder
     * nodes for any ancestor that lacks one, and finally reschedules reads so existing
     * subscriptions to this address bind to the new tag.
     */
    public void addDriverTag(DriverTag tag) {
        String address = tag.getAddress();

        TagAndNode tagAndNode = new TagAndNode();
        tagAndNode.tag = tag;

        TagTreeNode<TagAndNode> tagTreeNode = tagTree.addTag(address, tagAndNode);

        // Node ids are namespace 1 with the string [device]address, e.g. device Dev and address X
        // give [Dev]X; browse and display names use only the last address element.
        UaNode uaNode = UaVariableNode.builder(nodeContext)
                .setNodeId(new NodeId(1, format("[%s]%s", deviceName, address)))
                .setBrowseName(new QualifiedName(1, tagTreeNode.getAddressElement()))
                .setDisplayName(new LocalizedText(displayNameForNode(tagTreeNode)))
                .setDataType(tag.getDataType().getNodeId())
                .setTypeDefinition(NodeIds.BaseDataVariableType)
                .setAccessLevel(getTagAccessLevel(tag))
                .setUserAccessLevel(getTagAccessLevel(tag))
                .build();

        nodeManager.addNode(uaNode);

        tagAndNode.node = uaNode;

        // Make sure the parent folders exist for this node.
        TagTreeNode<TagAndNode> parent;

        // Stops at the root's direct children, so the root itself never gets a folder node; each
        // ancestor without a node gets a folder with the same id scheme.
        while (tagTreeNode.getParent() != tagTree.getRoot()) {
            parent = tagTreeNode.getParent();

            String parentAddress = parent.getAddress();

            NodeId nodeId = new NodeId(1, format("[%s]%s", deviceName, parentAddress));
            
            TagAndNode tan = parent.getTag();

            if (tan == null || tan.node == null) {
            	UaNode parentUANode = new UaFolderNode(
                        nodeContext,
                        nodeId,
                        new QualifiedName(1, parent.getAddressElement()),
                        LocalizedText.english(displayNameForNode(parent))
                );

                nodeManager.addNode(parentUANode);
                
                // An ancestor that exists only as a path level gets a TagAndNode holding just the
                // folder node, so later tags under it reuse that folder instead of adding another.
                if (tan == null) {
                    tan = new TagAndNode();
                	parent.setTag(tan);
                }
                
                tan.node = parentUANode;

            }
            
            tagTreeNode = parent;
        }

        rescheduleTagReads();
    }

    protected String displayNameForNode(TagTreeNode<?> node) {
        return node.getAddressElement();
    }

    /**
     * Every tag is readable and writable tags also get CurrentWrite; the same level is used for
     * both access and user access.
     */
    protected UByte getTagAccessLevel(DriverTag tag) {
        EnumSet<AccessLevel> accessLevels = EnumSet.of(AccessLevel.CurrentRead);

        if(tag instanceof WritableDriverTag){
            accessLevels.add(AccessLevel.CurrentWrite);
        }

        return AccessLevel.toValue(accessLevels);
    }

    public void removeDriverTag(String address) {
        // Takes the subtree out of the tree first, then removes its UA nodes; an unknown address
        // does nothing.
        TagTreeNode<TagAndNode> tagTreeNode = tagTree.removeTag(address);
        if (tagTreeNode != null) {
        	removeNodeR(tagTreeNode);
        }
    }

    /**
     * Depth-first: removes this level's UA node if it has one, then each child's, and reschedules
     * reads after every level, so a subtree of n tree nodes reschedules n times.
     */
    private void removeNodeR(TagTreeNode<TagAndNode> tagTreeNode) {
    	 if (tagTreeNode.getTag() != null && tagTreeNode.getTag().node != null) 
         	nodeManager.removeNode(tagTreeNode.getTag().node.getNodeId());
    	
        for (TagTreeNode<TagAndNode> child : tagTreeNode.getChildren())
	        removeNodeR(child);
    
 	    rescheduleTagReads();
    }
    
    public DriverTag findDriverTag(String address) {
        TagTree.TagTreeNode<TagAndNode> tagNode = tagTree.findTag(address);
        return (tagNode != null) ? tagNode.getTag().tag : null;
    }

    /**
     * Rebuilds the whole schedule from the current subscription items: a rate up to 500 ms is
     * polled every 25 ms, up to 1000 ms every 50 ms, anything slower every 100 ms, so an item at
     * 750 ms lands in the 50 ms group.
     */
    private void rescheduleTagReads() {
        List<SubscriptionItem> items = driverContext.getSubscriptionModel().getSubscriptionItems();

        ArrayListMultimap<Integer, SubscriptionItem> itemGroups = ArrayListMultimap.create();

        // simplistic grouping of items into sampling rate groups
        for (SubscriptionItem item : items) {
            final int rate = item.getSamplingRate();
            if (rate <= 500) {
                itemGroups.put(25, item);
            } else if (rate > 500 && rate <= 1000) {
                itemGroups.put(50, item);
            } else {
                itemGroups.put(100, item);
            }

            // find and associate tags to the given item
            String address = item.getAddress();
            // Binding the tag as the item's address object lets the scheduled read fetch the value
            // without a tree lookup; an item whose address has no tag keeps its previous address
            // object.
            TagTree.TagTreeNode<TagAndNode> tagTreeNode = tagTree.findTag(address);
            if (tagTreeNode != null && tagTreeNode.getTag() != null) {
                item.setAddressObject(tagTreeNode.getTag().tag);
            }
        }

        synchronized (scheduledReadLocks) {
            for (ScheduledFuture<?> f : scheduledTagReads) {
                // Cancels without interrupting, so a read already in progress finishes before its
                // task stops.
                f.cancel(false);
            }

            scheduledTagReads.clear();

            for (Integer period : itemGroups.keySet()) {
                List<SubscriptionItem> l = itemGroups.get(period);
                // The initial delay equals the period, and each group gets its own fixed-rate task
                // on the shared single thread.
                final ScheduledFuture<?> scheduledTagRead = executor.scheduleAtFixedRate(new ScheduledTagRead(l), 
                        period, period, TimeUnit.MILLISECONDS);

                log.debug(format("Scheduled %s tags to be read at %sms.", l.size(), period));
                scheduledTagReads.add(scheduledTagRead);
            }
        }
    }


    /**
     * Copies the tag's value into each item whose address object is a DriverTag; all other items
     * are left unchanged.
     */
    private static class ScheduledTagRead implements Runnable {
        final List<SubscriptionItem> items;

        public ScheduledTagRead(List<SubscriptionItem> items) {
            this.items = items;
        }

        @Override
        public void run() {
            for (SubscriptionItem item : items) {
                if (item.getAddressObject() instanceof DriverTag) {
                    DriverTag tag = (DriverTag) item.getAddressObject();
                    item.setValue(tag.getValue());
                }
            }
        }
    }

    /**
     * Pairs a tree position with its tag and its UA node; folder levels created in addDriverTag
     * have a node but a null tag.
     */
    private static class TagAndNode {
        DriverTag tag;
        UaNode node;
    }
    
   
}
