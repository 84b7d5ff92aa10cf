/*
 * Wraps a Milo NodeManager and keeps a side map from NodeId to Micro800Tag for variable nodes that
 * were added with a tag. Lookup first tries an exact node match. Failing that, it parses the id
 * into a device address and a dynamic address, rebuilds the base node id in the same namespace and
 * returns that base node with its tag and bit index. The add and remove methods update the
 * delegate first and then the tag map.
 */
package com.garvozo.ignition.drivers.micro800.opcua;

import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800DynamicAddress;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.eclipse.milo.opcua.sdk.server.NodeManager;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class Micro800NodeManager {

    private final NodeManager<UaNode> nodeManagerDelegate;
    /**
     * Filled only by the tagged addNode overload. Because ConcurrentHashMap rejects null keys and
     * values, the tag passed there must be non-null.
     */
    private final Map<NodeId, Micro800Tag> tagMap;

    public Micro800NodeManager(NodeManager<UaNode> nodeManagerDelegate) {
        this.nodeManagerDelegate = nodeManagerDelegate;
        this.tagMap = new ConcurrentHashMap<>();
    }

    @Nullable
    public Micro800Node get(NodeId nodeId) {
        // An exact match is returned with no bit index. Its tag is null when the node was added
        // through the untagged addNode overload.
        if (nodeManagerDelegate.containsNode(nodeId)) {
            return new Micro800Node(nodeManagerDelegate.get(nodeId),
                tagMap.get(nodeId),
                null);
        }

        NodeDeviceAddress nda = XniKt.parseNda(nodeId);
        Micro800DynamicAddress dynamicAddress = Micro800DynamicAddress.parse(nodeId).orElse(null);

        // Both parses must succeed. If either yields null, the id cannot be mapped to a registered
        // base node, and the method falls through to return null.
        if (nda != null && dynamicAddress != null) {
            // For example, device name "PLC1" and base address "Counter" give the identifier
            // "[PLC1]Counter".
            String baseIdentifier = "[%s]%s".formatted(nda.getDeviceName(), dynamicAddress.getBaseAddress());
            var baseNodeId = new NodeId(nodeId.getNamespaceIndex(), baseIdentifier);
            // If no node is registered under the rebuilt base id, the result is null rather than a
            // node with a missing UaNode. The tag is looked up under the base id, so the
            // bit-addressed id shares its parent's tag.
            return Optional.ofNullable(nodeManagerDelegate.get(baseNodeId))
                .map(uaNode -> new Micro800Node(
                    uaNode,
                    tagMap.get(baseNodeId),
                    dynamicAddress.getBitIndex()
                ))
                .orElse(null);
        }

        return null;
    }

    public void addNode(UaNode node) {
        nodeManagerDelegate.addNode(node);
    }

    public void addNode(UaVariableNode node, Micro800Tag tag) {
        // The delegate is updated before the map. If the put throws, for example on a null tag,
        // the node stays registered without a tag.
        nodeManagerDelegate.addNode(node);
        tagMap.put(node.getNodeId(), tag);
    }

    public void removeNode(NodeId nodeId) {
        nodeManagerDelegate.removeNode(nodeId);
        tagMap.remove(nodeId);
    }

    public void removeNode(UaNode node) {
        nodeManagerDelegate.removeNode(node);
        tagMap.remove(node.getNodeId());
    }

    /**
     * Bundles the resolved node, its tag and an optional bit index. The bit index is set only when
     * the lookup went through a dynamic address.
     */
    public static class Micro800Node {
        private final UaNode uaNode;
        private final Micro800Tag tag;
        private final Integer bitIndex;

        public Micro800Node(UaNode uaNode,Micro800Tag tag, @Nullable Integer bitIndex) {
            this.uaNode = uaNode;
            this.tag = tag;
            this.bitIndex = bitIndex;
        }

        public UaNode getUaNode() {
            return uaNode;
        }

        public Micro800Tag getTag() {
            return tag;
        }

        public Optional<Integer> getBitIndex() {
            return Optional.ofNullable(bitIndex);
        }
    }
}
