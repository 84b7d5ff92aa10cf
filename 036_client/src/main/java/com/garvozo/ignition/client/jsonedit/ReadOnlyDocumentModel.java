/*
 * Wraps a DocumentModel so that every constructor hands its input straight to the parent, while
 * both edit checks are overridden to report no key or value as editable, whatever node is asked
 * about.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;

import org.jspecify.annotations.Nullable;

public class ReadOnlyDocumentModel extends DocumentModel {
    /**
     * Starts from an empty JSON object as the root.
     */
    public ReadOnlyDocumentModel() {
        super(new JsonObject());
    }

    public ReadOnlyDocumentModel(String json) {
        super(json);
    }

    public ReadOnlyDocumentModel(JsonElement rootElement) {
        super(rootElement);
    }

    public ReadOnlyDocumentModel(DocumentElement rootElement) {
        super(rootElement);
    }

    public ReadOnlyDocumentModel(DocumentNode root) {
        super(root);
    }

    /**
     * The schema may be null.
     */
    public ReadOnlyDocumentModel(DocumentNode root, @Nullable JsonSchema schema) {
        super(root, schema);
    }

    /**
     * Returns false without looking at the node.
     */
    @Override
    public boolean isKeyEditable(DocumentNode node) {
        return false;
    }

    @Override
    public boolean isValueEditable(DocumentNode node) {
        return false;
    }
}
