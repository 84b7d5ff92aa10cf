/*
 * Holds the root of a tree of document nodes, built from JSON text, a JSON tree or a document
 * element, and keeps the tree's validation results. Every constructor ends in the root-and-schema
 * constructor. It reorders the tree by the schema, installs this model into the tree, sets up the
 * validators and queues a first validation on the event thread. onNodeChanged schedules a
 * coalesced revalidation and passes the change on to node change listeners. Each validation pass
 * runs every validator over all nodes depth-first, stores errors on the affected nodes and fires a
 * validationResults property change.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.util.LogUtil;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * A model for {@link JsonEditor}. Allows for validation hooks and advanced UI configuration.
 */
public class DocumentModel {

    protected DocumentNode root;
    protected JsonSchema schema;

    /**
     * Run order matters: addValidator puts custom validators at the front, so they run before the
     * defaults added by initValidators.
     */
    private final LinkedList<DocumentValidator> validators = new LinkedList<>();

    protected final PropertyChangeSupport change = new PropertyChangeSupport(this);

    public static final String VALIDATION_RESULTS = "validationResults";

    private ValidationResults validationResults;

    /**
     * A copy-on-write list lets listeners be added or removed while onNodeChanged is iterating.
     */
    private final CopyOnWriteArrayList<NodeChangeListener> nodeChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Construct a document from a JSON string.
     */
    public DocumentModel(String json) {
        this(new JsonParser().parse(json));
    }

    /**
     * Construct a document with just a JSON tree.
     */
    public DocumentModel(JsonElement rootElement) {
        // A null element becomes an empty JSON object.
        this(
            fromGson(
                rootElement == null
                ? new JsonObject()
                : rootElement));
    }

    /**
     * Construct a document with just a document element tree. Json Schemas not currently supported.
     */
    public DocumentModel(DocumentElement rootElement) {
        // A null element becomes an empty Document.
        this(
            fromDocument(
                rootElement == null
                ? new Document()
                : rootElement));
    }

    /**
     * Construct a document with the root node.
     */
    public DocumentModel(DocumentNode root) {
        this(root, null);
    }

    /**
     * Construct a document with the root node and schema.
     */
    public DocumentModel(DocumentNode root, @Nullable JsonSchema schema) {
        this.root = root;
        this.schema = schema;
        if (schema != null) {
            // Reordering happens before install, so the model is installed into the tree in schema
            // order.
            root.reorderBySchema(JsonPath.ROOT, schema);
        }
        root.install(this, null);
        initValidators();
        // The first validation is deferred to the event queue, so getValidationResults returns
        // null until it runs.
        EventQueue.invokeLater(revalidate);
    }

    /**
     * @return the root node of this document.
     */
    public DocumentNode getRoot() {
        return root;
    }

    /**
     * @return a JsonElement that represents the document's data.
     */
    public JsonElement getAsJsonTree() {
        return toJson(root);
    }

    /**
     * Recurses through each child's own toJson. Object children are keyed by getKeyAsString, array
     * children keep their order, and value nodes go to encodeValueAsJson. Any other node type
     * throws IllegalArgumentException.
     */
    public JsonElement toJson(DocumentNode node) {
        NodeType type = node.getType();
        if (type == NodeType.Object) {
            JsonObject obj = new JsonObject();
            node.getChildren().forEachRemaining(n -> obj.add(n.getKeyAsString(), n.toJson()));
            return obj;
        } else if (type == NodeType.Array) {
            JsonArray arr = new JsonArray();
            node.getChildren().forEachRemaining(n -> arr.add(n.toJson()));
            return arr;
        } else if (type == NodeType.Value) {
            return encodeValueAsJson(node);
        } else {
            throw new IllegalArgumentException("Unknown type: " + type);
        }

    }

    /**
     * Null becomes JSON null, and Booleans and Numbers stay typed primitives. Anything else, such
     * as a Date, becomes a string primitive through TypeUtilities.
     */
    protected JsonElement encodeValueAsJson(DocumentNode node) {
        Object value = node.getValue();
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else {
            String string = TypeUtilities.toString(value);
            assert string != null;
            return new JsonPrimitive(string);
        }
    }

    /**
     * Retrieves the JSON schema for this document.
     */
    @Nullable
    public JsonSchema getSchema() {
        return schema;
    }

    /**
     * Handles a node change: schedules a revalidation and notifies the node change listeners.
     */
    protected void onNodeChanged(PropertyChangeEvent event) {
        // validationErrors changes are made by validateDocument itself, so skipping them keeps
        // validation from rescheduling itself. Other changes within the 200 ms window are
        // coalesced into one revalidation.
        if (!"validationErrors".equals(event.getPropertyName())) {
            // Don't revalidate if this change is from a validation
            EDTUtil.coalescingInvokeLater(revalidate, 200);
        }

        // Each listener is called in its own try block, so one failing listener is logged and the
        // others still run.
        nodeChangeListeners.forEach(listener -> {
            try {
                listener.onNodeChanged(
                    (DocumentNode) event.getSource(),
                    event.getPropertyName(),
                    event.getOldValue(),
                    event.getNewValue());
            } catch (Exception uncaught) {
                LogUtil.getSystemLogger("DocumentModel").warn(
                    "Node change listener threw an exception.",
                    uncaught);
            }
        });
    }

    /**
     * @return true, if this document is editable.
     */
    public boolean isKeyEditable(DocumentNode node) {
        // Returns true for every node; a subclass can override this to lock keys.
        return true;
    }

    /**
     * @return true, if this document is editable.
     */
    public boolean isValueEditable(DocumentNode node) {
        return true;
    }

    public void addNodeChangeListener(NodeChangeListener listener) {
        nodeChangeListeners.add(listener);
    }

    public boolean removeNodeChangeListener(NodeChangeListener listener) {
        return nodeChangeListeners.remove(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        change.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        change.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        change.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        change.removePropertyChangeListener(propertyName, listener);
    }

    public void addValidator(DocumentValidator validator) {
        // addFirst makes later-added validators run before earlier ones.
        validators.addFirst(validator);
    }

    /**
     * A single Runnable instance is reused for every scheduling call.
     */
    private final Runnable revalidate = this::validateDocument;

    private void validateDocument() {
        // Each validator makes its own full depth-first pass, so a tree of n nodes with three
        // validators gets 3n visits.
        ValidationResults results = new ValidationResults();
        Set<DocumentNode> nodesToUpdate = new HashSet<>();
        for (DocumentValidator v : validators) {
            dfs(node1 -> {
                // Nodes that still carry errors from the last pass are recorded, so they are
                // updated even if they are now valid. For example, after a duplicate key is
                // renamed, that node is in this set, and the errors it gets from the new results
                // replace its old errors.
                if (!node1.getValidationErrors().isEmpty()) {
                    nodesToUpdate.add(node1);
                }
                v.validate(node1, results);
            });
        }

        // add the nodes from the results to the update set
        nodesToUpdate.addAll(results.getNodesWithErrors());

        // Update only the nodes that had errors before or have errors now.
        for (DocumentNode node : nodesToUpdate) {
            // Only nodes that had errors before or have errors now are touched, which avoids a
            // change event on every node.
            node.setValidationErrors(results.getErrorsFor(node));
        }

        ValidationResults oldResults = validationResults;
        validationResults = results;
        change.firePropertyChange(VALIDATION_RESULTS, oldResults, results);
    }

    public ValidationResults getValidationResults() {
        return validationResults;
    }

    public void dfs(Consumer<DocumentNode> visitor) {
        dfs(visitor, root);
    }

    /**
     * Post-order: all children are visited before their parent.
     */
    private static void dfs(Consumer<DocumentNode> visitor, DocumentNode node) {
        if (node.getChildCount() > 0) {
            node.getChildren().forEachRemaining(child -> dfs(visitor, child));
        }
        visitor.accept(node);
    }

    /**
     * Convenience method to build a new document model root node.
     */
    public static DocumentNode fromGson(JsonElement element) {
        return DocumentModelBuilder.create(element).buildRoot();
    }

    /**
     * Build a DocumentNode from a DocumentElement. Json Schemas currently not supported
     */
    public static DocumentNode fromDocument(DocumentElement element) {
        return DocumentModelBuilder.create(element).buildRoot();
    }

    /**
     * Order: the schema validator (with a listener that filters by the schema) comes only when a
     * schema is present; then the duplicate-key and quality checks are always added.
     */
    protected void initValidators() {
        if (schema != null) {
            validators.add(new JsonSchemaValidator(schema));
            nodeChangeListeners.add(new JsonSchemaFilterListener());
        }
        // always add duplicate checks
        validators.add(DUPE_KEYS);
        // perform any other checks
        validators.add(NODE_QUALITY);
    }

    ////
    //// Default Validators
    ////

    private static final DocumentValidator DUPE_KEYS = (node, results) -> {
        // Flags both the earlier child and each later child that share a key. With keys a, b, a,
        // both a children get an error. With a, a, a, the first a is flagged twice, once for each
        // repeat.
        if (node.getType() == NodeType.Object && node.getChildCount() > 0) {
            Map<String, DocumentNode> childMap = new HashMap<>();
            node.getChildren()
                .forEachRemaining(child -> {
                    String key = child.getKeyAsString();
                    if (childMap.containsKey(key)) {
                        results.addError(child, BundleUtil.i18n("JsonEditor.DuplicateKey"));
                        results.addError(childMap.get(key), BundleUtil.i18n("JsonEditor.DuplicateKey"));
                    } else {
                        childMap.put(key, child);
                    }
                });
        }
    };

    private static final DocumentValidator NODE_QUALITY = (node, results) -> {
        // A node with null quality passes. A bad or error quality adds an error that includes the
        // quality's text.
        if (node.getQuality() != null && node.getQuality().isBadOrError()) {
            results.addError(node,
                BundleUtil.i18n("JsonEditor.NodeQuality",
                    node.getQuality().toString()));
        }
    };

}
