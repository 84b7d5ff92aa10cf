/*
 * Declares the autocomplete RPC service under package ID "autocomplete". It supplies a package
 * tree of script hints and the list of configuration resource types, each paired with a category
 * name.
 */
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.typing.CompletionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;

import java.util.List;

@RpcInterface(packageId = "autocomplete")
public interface AutocompleteRpc {

    /**
     * Registers Gson adapters for the completion descriptor types and TypeDescriptor, so those
     * objects use their own Serializer classes when crossing the wire.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
            .addGsonAdapter(CompletionDescriptor.Parameter.class, new CompletionDescriptor.Parameter.Serializer())
            .addGsonAdapter(CompletionDescriptor.Method.class, new CompletionDescriptor.Method.Serializer())
            .addGsonAdapter(CompletionDescriptor.Attribute.class, new CompletionDescriptor.Attribute.Serializer())
            .addGsonAdapter(CompletionDescriptor.Item.class, new CompletionDescriptor.Item.Serializer())
            .addGsonAdapter(TypeDescriptor.class, new TypeDescriptor.Serializer())
            .build();

    PackageTreeNode getHintsMap();

    List<ResourceTypeMetaDescriptor> getConfigResourceTypes();

    record ResourceTypeMetaDescriptor(
        ResourceType type,
        String categoryName
    ) {

    }
}
