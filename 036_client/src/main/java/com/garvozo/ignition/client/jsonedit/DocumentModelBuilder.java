/*
 * Turns a tree of either gson-style JsonElement values or DocumentElement values into a
 * DocumentNode tree. create picks the builder from the root's runtime class, and each builder's
 * buildRoot recurses through the tree. Objects become Object nodes whose children carry their
 * entry keys in entry order, arrays become Array nodes, and anything else becomes a Value node
 * filled from the scalar. The nodes are built with no model, so appendChild does not install them,
 * and binding happens later.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import javax.annotation.Nonnull;

public abstract class DocumentModelBuilder<T> {

    protected final T root;

    protected DocumentModelBuilder(T root) {
        this.root = root;
    }


    /**
     * The root must be non-null because its class is read. A root of neither supported type gets
     * IllegalArgumentException.
     */
    public static DocumentModelBuilder<?> create(Object root) throws IllegalArgumentException {
        if (JsonElement.class.isAssignableFrom(root.getClass())) {
            return new GsonDocumentModelBuilder((JsonElement) root);
        }
        else if (DocumentElement.class.isAssignableFrom(root.getClass())) {
            return new IgnitionDocumentModelBuilder((DocumentElement) root);
        }

        throw new IllegalArgumentException(String.format("Unknown root object type '%s'", root.getClass()));
    }

    public abstract DocumentNode buildRoot();


    public static class GsonDocumentModelBuilder extends DocumentModelBuilder<JsonElement> {

        public GsonDocumentModelBuilder(JsonElement root) {
            super(root);
        }

        @Override
        public DocumentNode buildRoot() {
            return build(root);
        }

        /**
         * Objects and arrays are checked first, so only nulls and primitives reach buildValueNode,
         * and those are the only kinds setValueJson accepts.
         */
        protected DocumentNode build(JsonElement element) {
            if (element.isJsonObject()) {
                return buildObjectNode(element.getAsJsonObject());
            }
            else if (element.isJsonArray()) {
                return buildArrayNode(element.getAsJsonArray());
            }
            return buildValueNode(element);
        }

        protected @Nonnull DocumentNode buildObjectNode(JsonObject object) {
            DocumentNode node = new DocumentNode(NodeType.Object);
            object.entrySet()
                .forEach(entry -> {
                    // The key is set before appending so that insertChild checks the real entry
                    // key against siblings instead of replacing a missing non-string key with
                    // "key".
                    DocumentNode child = build(entry.getValue());
                    child.setKey(entry.getKey());
                    node.appendChild(child);
                });
            return node;
        }

        protected @Nonnull DocumentNode buildArrayNode(JsonArray array) {
            DocumentNode node = new DocumentNode(NodeType.Array);
            for (JsonElement child : array) {
                // No key is set here; appendChild gives each element its position as its key.
                node.appendChild(build(child));
            }
            return node;
        }

        protected @Nonnull DocumentNode buildValueNode(JsonElement element) {
            DocumentNode node = new DocumentNode(NodeType.Value);
            node.setValueJson(element);
            return node;
        }
    }


    protected static class IgnitionDocumentModelBuilder extends DocumentModelBuilder<DocumentElement> {

        public IgnitionDocumentModelBuilder(DocumentElement root) {
            super(root);
        }

        @Override
        public DocumentNode buildRoot() {
            return build(root);
        }

        /**
         * Mirrors the gson builder above for document elements, with setValueDocument filling the
         * value nodes.
         */
        protected DocumentNode build(DocumentElement element) {
            if (element.isDocument()) {
                return buildObjectNode(element.getAsDocument());
            }
            else if (element.isDocumentArray()) {
                return buildArrayNode(element.getAsDocumentArray());
            }
            return buildValueNode(element);
        }

        protected @Nonnull DocumentNode buildObjectNode(Document object) {
            DocumentNode node = new DocumentNode(NodeType.Object);
            object.entrySet()
                .forEach(entry -> {
                    DocumentNode child = build(entry.getValue());
                    child.setKey(entry.getKey());
                    node.appendChild(child);
                });
            return node;
        }

        protected @Nonnull DocumentNode buildArrayNode(DocumentArray array) {
            DocumentNode node = new DocumentNode(NodeType.Array);
            for (DocumentElement child : array) {
                node.appendChild(build(child));
            }
            return node;
        }

        protected @Nonnull DocumentNode buildValueNode(DocumentElement element) {
            DocumentNode node = new DocumentNode(NodeType.Value);
            node.setValueDocument(element);
            return node;
        }
    }
}
