package com.garvozo.ignition.gateway.opcua.json;

import com.garvozo.ignition.common.gson.JsonElement;

import org.eclipse.milo.opcua.sdk.core.typetree.DataType;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.jspecify.annotations.Nullable;

/**
 * A value of a server-defined data type, held as JSON instead of a generated Java class. The JSON
 * codecs decode such values into this form and encode them back from it.
 */
public abstract class JsonType implements UaStructuredType {

    /**
     * Every id the getters below report comes from this; the value itself lives only in json.
     */
    private final DataType dataType;
    private final JsonElement json;

    protected JsonType(DataType dataType, JsonElement json) {
        this.dataType = dataType;
        this.json = json;
    }

    public DataType getDataType() {
        return dataType;
    }

    public JsonElement getJson() {
        return json;
    }

    @Override
    public ExpandedNodeId getTypeId() {
        // Each id becomes an ExpandedNodeId, the form UaStructuredType returns, and a missing one
        // becomes the null id.
        return expanded(dataType.getNodeId());
    }

    @Override
    public ExpandedNodeId getBinaryEncodingId() {
        return expanded(dataType.getBinaryEncodingId());
    }

    @Override
    public ExpandedNodeId getXmlEncodingId() {
        return expanded(dataType.getXmlEncodingId());
    }

    @Override
    public ExpandedNodeId getJsonEncodingId() {
        return expanded(dataType.getJsonEncodingId());
    }

    /**
     * Shows the JSON text, so a logged value reads as its data.
     */
    @Override
    public String toString() {
        return json.toString();
    }

    private static ExpandedNodeId expanded(@Nullable NodeId nodeId) {
        // A data type without an encoding of some kind has no id for it.
        return nodeId != null ? nodeId.expanded() : ExpandedNodeId.NULL_VALUE;
    }

}
