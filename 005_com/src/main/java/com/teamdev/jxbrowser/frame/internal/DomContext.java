/*
 * Turns node descriptions from the render-process connection into Node objects for one frame. It
 * keeps a concurrent map with at most one wrapper per NodeId, so converting the same node again
 * returns the instance already cached. Conversions go through toNode, which reuses a cached
 * wrapper or builds one chosen by node type and, for elements, by tag name. A new wrapper is
 * registered both in the map and with the page's JS context. Closing the context marks every
 * cached node closed, while onNodeClosed lets a single node leave the cache.
 */
package com.teamdev.jxbrowser.frame.internal;

import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.internal.AttributeImpl;
import com.teamdev.jxbrowser.dom.internal.DocumentImpl;
import com.teamdev.jxbrowser.dom.internal.ElementImpl;
import com.teamdev.jxbrowser.dom.internal.FormElementImpl;
import com.teamdev.jxbrowser.dom.internal.FrameElementImpl;
import com.teamdev.jxbrowser.dom.internal.ImageElementImpl;
import com.teamdev.jxbrowser.dom.internal.InputElementImpl;
import com.teamdev.jxbrowser.dom.internal.NodeImpl;
import com.teamdev.jxbrowser.dom.internal.OptionElementImpl;
import com.teamdev.jxbrowser.dom.internal.SelectElementImpl;
import com.teamdev.jxbrowser.dom.internal.TextAreaElementImpl;
import com.teamdev.jxbrowser.dom.internal.rpc.NodeInfo;
import com.teamdev.jxbrowser.dom.internal.rpc.NodeType;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.CloseableMap;
import com.teamdev.jxbrowser.internal.Wrappers;
import com.teamdev.jxbrowser.internal.rpc.NodeId;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;
import com.teamdev.jxbrowser.js.internal.JsContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.internal.ProtobufMessages.isDefault;

@SuppressWarnings({"OverlyCoupledClass", "CyclicClassDependency"})
public final class DomContext extends CloseableImpl {

    private final FrameImpl          frame;
    private final PageContext        pageContext;
    // Cache of wrappers keyed by node id; entries are added only by registerNode and removed one
    // at a time through onNodeClosed.
    private final CloseableMap<NodeId, NodeImpl> nodes;

    // Instances come from newInstance, which checks that both arguments are non-null before
    // reaching this constructor.
    private DomContext(FrameImpl frame, PageContext pageContext) {
        this.frame = frame;
        this.pageContext = pageContext;
        this.nodes = CloseableMap.wrap(new ConcurrentHashMap<>());
    }

    static DomContext newInstance(FrameImpl frame, PageContext pageContext) {
        checkNotNull(frame);
        checkNotNull(pageContext);
        return new DomContext(frame, pageContext);
    }

    public JsContext jsContext() {
        return pageContext.jsContext();
    }

    public FrameImpl frame() {
        return frame;
    }

    @Override
    public void close() {
        // Cached nodes are marked closed before the superclass close runs, so each wrapper learns
        // that its context has gone.
        nodes.forEach((nodeId, node) -> node.makeClosed());
        super.close();
    }

    // Dropping the entry means a later NodeInfo with the same id produces a fresh wrapper rather
    // than returning the old one.
    public void onNodeClosed(NodeId id) {
        nodes.remove(id);
    }

    // An empty (default) NodeInfo names no node and is rejected here; callers that may receive one
    // use toOptionalNode instead.
    public Node toNode(NodeInfo nodeInfo) {
        checkNotNull(nodeInfo);
        checkArgument(!isDefault(nodeInfo), "Can't create an object from the empty NodeInfo");

        // Reuses the wrapper cached for this node id; only an id not in the cache leads to
        // createNode and registration.
        return existingNode(nodeInfo).orElseGet(() -> createNode(nodeInfo));
    }

    @SuppressWarnings("ProhibitedExceptionCaught")
    public <T> T toNode(NodeInfo nodeInfo, Class<T> nodeClass) {
        checkNotNull(nodeClass);

        final Node node = toNode(nodeInfo);
        try {
            // Any runtime exception from unwrapping to the requested class is rethrown as
            // IllegalArgumentException, with the original kept as the cause.
            return Wrappers.unwrap(node, nodeClass);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("The NodeInfo doesn't match the expected type", e);
        }
    }

    public Optional<Node> toOptionalNode(NodeInfo nodeInfo) {
        checkNotNull(nodeInfo);

        // Here a default NodeInfo means "no node", so it yields empty instead of the exception
        // that toNode would throw.
        if (isDefault(nodeInfo)) {
            return Optional.empty();
        }
        return Optional.of(toNode(nodeInfo));
    }

    public <T> Optional<T> toOptionalNode(NodeInfo nodeInfo, Class<T> nodeClass) {
        checkNotNull(nodeInfo);

        if (isDefault(nodeInfo)) {
            return Optional.empty();
        }
        return Optional.of(toNode(nodeInfo, nodeClass));
    }

    public List<Node> toNodes(Iterable<NodeInfo> nodeInfos) {
        checkNotNull(nodeInfos);

        final List<Node> result = new ArrayList<>();
        // Each item goes through toNode, so an empty NodeInfo in the iterable throws and stops the
        // conversion; the result keeps iteration order.
        nodeInfos.spliterator()
                .forEachRemaining(nodeInfo -> result.add(toNode(nodeInfo)));
        return result;
    }

    public <T> List<T> toNodes(Iterable<NodeInfo> nodeInfos, Class<T> nodeClass) {
        checkNotNull(nodeInfos);

        final List<T> result = new ArrayList<>();
        nodeInfos.spliterator()
                .forEachRemaining(nodeInfo -> result.add(toNode(nodeInfo, nodeClass)));
        return result;
    }

    private Node createNode(NodeInfo nodeInfo) {
        final Connection connection = connection();
        final Node result;
        // Node type picks the wrapper: documents, elements and attributes get their own classes,
        // and every other type gets the plain NodeImpl.
        if (isDocument(nodeInfo)) {
            result = DocumentImpl.newInstance(connection, this, nodeInfo);
        } else if (isElement(nodeInfo)) {
            result = createElement(nodeInfo);
        } else if (isAttribute(nodeInfo)) {
            result = AttributeImpl.newInstance(connection, this, nodeInfo);
        } else {
            result = NodeImpl.newInstance(connection, this, nodeInfo);
        }
        // Registration comes only after the wrapper has been built, so a failure in a factory
        // method leaves nothing cached.
        registerNode((NodeImpl) result);
        return result;
    }

    private void registerNode(NodeImpl node) {
        final NodeId nodeId = node.nodeInfo()
                .getNodeId();
        nodes.put(nodeId, node);
        // The node is also registered with the page's JS context, so both places know about the
        // same instance.
        jsContext().registerJsObject(node);
    }

    private Element createElement(NodeInfo nodeInfo) {
        // Tag matching ignores case, so "IMG" and "img" both give IMAGE, while an unmatched tag
        // such as "div" falls back to OTHER_ELEMENT.
        final ElementTag element = ElementTag.from(nodeInfo.getTagName());
        final Connection connection = connection();
        final Element result;
        switch (element) {
            case FORM:
                result = FormElementImpl.newInstance(connection, this, nodeInfo);
                break;
            case SELECT:
                result = SelectElementImpl.newInstance(connection, this, nodeInfo);
                break;
            case OPTION:
                result = OptionElementImpl.newInstance(connection, this, nodeInfo);
                break;
            case INPUT:
                result = InputElementImpl.newInstance(connection, this, nodeInfo);
                break;
            case TEXT_AREA:
                result = TextAreaElementImpl.newInstance(connection, this, nodeInfo);
                break;
            case FRAME:
            // frame and iframe elements share one wrapper class.
            case IFRAME:
                result = FrameElementImpl.newInstance(connection, this, nodeInfo);
                break;
            case IMAGE:
                result = ImageElementImpl.newInstance(connection, this, nodeInfo);
                break;
            case OTHER_ELEMENT:
            default:
                result = ElementImpl.newInstance(connection, this, nodeInfo);
                break;
        }
        return result;
    }

    private Optional<Node> existingNode(NodeInfo nodeInfo) {
        NodeId nodeId = nodeInfo.getNodeId();
        return Optional.ofNullable(nodes.get(nodeId));
    }

    private Connection connection() {
        // Read from the frame's render process on every call rather than stored in a field.
        return frame.renderProcess()
                .connection();
    }

    private static boolean isElement(NodeInfo nodeInfo) {
        return nodeInfo.getNodeType() == NodeType.ELEMENT_NODE;
    }

    private static boolean isDocument(NodeInfo nodeInfo) {
        return nodeInfo.getNodeType() == NodeType.DOCUMENT_NODE;
    }

    private static boolean isAttribute(NodeInfo nodeInfo) {
        return nodeInfo.getNodeType() == NodeType.ATTRIBUTE_NODE;
    }

    // Tag names of the elements that get a dedicated wrapper class; any other element uses the
    // generic ElementImpl.
    private enum ElementTag {
        FORM("form"),
        SELECT("select"),
        OPTION("option"),
        INPUT("input"),
        TEXT_AREA("textarea"),
        FRAME("frame"),
        IFRAME("iframe"),
        IMAGE("img"),
        OTHER_ELEMENT("");

        private final String tagName;

        ElementTag(String tagName) {
            this.tagName = tagName;
        }

        private String tagName() {
            return tagName;
        }

        /**
         * Scans the constants in declaration order; the first case-insensitive match wins, and
         * OTHER_ELEMENT is returned when none matches.
         */
        private static ElementTag from(String tagName) {
            return Stream.of(values())
                    .filter(value -> value.tagName().equalsIgnoreCase(tagName))
                    .findFirst()
                    .orElse(OTHER_ELEMENT);
        }
    }
}
