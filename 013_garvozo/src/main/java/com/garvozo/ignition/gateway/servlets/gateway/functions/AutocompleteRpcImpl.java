/*
 * Answers two editor-support requests from the gateway state of the current RPC request: the
 * script hints tree held by the script manager, and one descriptor per registered configuration
 * resource type.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.rpc.impl.AutocompleteRpc;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.util.List;

public class AutocompleteRpcImpl implements AutocompleteRpc {

    @Override
    public PackageTreeNode getHintsMap() {
        return RpcDelegate.getRequest().getGatewayContext().getScriptManager().getHintsTree();
    }

    @Override
    public List<ResourceTypeMetaDescriptor> getConfigResourceTypes() {
        return RpcDelegate.getRequest().getGatewayContext().getConfigurationManager().getResourceTypeMetaRegistry()
                .getAllTypes().stream()
                .map(meta -> new ResourceTypeMetaDescriptor(meta.getResourceType(), meta.getResourceCategoryName(RpcDelegate.session().getLocale())))
                .toList();
    }
}
