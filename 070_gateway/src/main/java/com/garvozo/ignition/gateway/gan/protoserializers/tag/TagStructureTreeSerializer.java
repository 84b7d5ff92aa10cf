package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB;
import com.garvozo.ignition.common.protocolbuffers.TagStructureTreeProto.TagNodePB;
import com.garvozo.ignition.common.protocolbuffers.TagStructureTreeProto.TagStructureTreePB;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagStructureTree;
import com.garvozo.ignition.common.tags.model.TagStructureTree.TagNode;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a tag structure tree to and from its protobuf form by walking the node hierarchy
 * recursively, one message per node.
 */
public class TagStructureTreeSerializer implements
    ProtobufSerializable<TagStructureTree, TagStructureTreePB> {

    private final TagPathSerializer tagPathSerializer;

    private final NodeBrowseInfoSerializer nodeSerializer;

    public TagStructureTreeSerializer() {
        this.tagPathSerializer = new TagPathSerializer();
        this.nodeSerializer = new NodeBrowseInfoSerializer();
    }

    @Override
    public TagStructureTreePB getProtoMsgInstance() {
        return TagStructureTreePB.getDefaultInstance();
    }

    @Override
    public TagStructureTreePB toProtobufMessage(TagStructureTree tree) throws ProtobufSerializationException {
        // Serialize root path value
        TagPathPB rootPathPb = tagPathSerializer.toProtobufMessage(tree.getRootPath());

        // Construct and build the message using a depth first recursive search of the provided instance
        TagNodePB rootNodePb = serializeItem(tree.getRootTagNode());
        return TagStructureTreePB.newBuilder().setRootPath(rootPathPb).setRootTagNode(rootNodePb).build();
    }

    /**
     * Depth first: every child subtree is fully built before the parent message, so nesting depth
     * in the tree equals recursion depth here.
     */
    private TagNodePB serializeItem(TagNode item) throws ProtobufSerializationException {
        // Construct the item itself
        TagNodePB.Builder builder = TagNodePB.newBuilder().setNodeBrowseInfo(nodeSerializer.toProtobufMessage(item.getInfo()));

        // Serialize all the children for this item
        List<TagNode> childItems = item.getChildren();
        List<TagNodePB> childPbs = new ArrayList<>();
        // Children are kept in the order getChildren returns them, so the message preserves
        // sibling order.
        for(TagNode child : childItems) {
            TagNodePB childPb = serializeItem(child);
            childPbs.add(childPb);
        }

        // Add children to the serialized item
        builder.addAllChildren(childPbs);

        return builder.build();
    }

    @Override
    public TagStructureTree fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        TagStructureTreePB pb = (TagStructureTreePB)theMessage;

        // Deserialize the root path
        TagPath rootPath = tagPathSerializer.fromProtobufMessage(pb.getRootPath());

        // Construct an empty tag structure tree
        TagStructureTree tree = new TagStructureTree(rootPath);

        // Create the root tree path and deserialize the root node. This will anchor all the child items.
        NodeBrowseInfo node = nodeSerializer.fromProtobufMessage(pb.getRootTagNode().getNodeBrowseInfo());
        // The root node is keyed by a path made of only the root path's item name, not the full
        // root path; every descendant path is built beneath this one.
        TagPath rootTreePath = new BasicTagPath(rootPath.getItemName());
        tree.put(rootTreePath, node);

        // Iterate over each child and recursively deserialize and append it into the tree
        for(TagNodePB childPb: pb.getRootTagNode().getChildrenList()) deserializeItem(tree, childPb, rootTreePath);

        return tree;
    }

    /**
     * Rebuilds one node and its subtree, keying each node by its parent's path plus its own name,
     * so a node's name must be set for its path to be right.
     */
    private void deserializeItem(TagStructureTree tree, TagNodePB itemPb, TagPath parentPath) throws ProtobufDeserializationException {
        // Deserialize the provided item from itself
        NodeBrowseInfo node = nodeSerializer.fromProtobufMessage(itemPb.getNodeBrowseInfo());

        // Put the item in the tree to be appended to a parent or the root
        TagPath nodePath = parentPath.getChildPath(node.getName());
        // The parent is always put before its children, so a child's entry never precedes its
        // parent's.
        tree.put(nodePath, node);

        // All the children for the item are recursively deserialized and appended to this item
        List<TagNodePB> childPbs = itemPb.getChildrenList();
        // Recursion depth follows the nesting in the message, so a deeply nested message means a
        // deep call stack.
        for(TagNodePB childPb : childPbs) deserializeItem(tree, childPb, nodePath);
    }
}
