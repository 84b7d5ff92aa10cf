/*
 * Serves script tag calls sent from clients by forwarding each one to a LegacyGatewayTagUtilities
 * built for that call. The utilities object is bound to the request's gateway context, the calling
 * project's default tag provider and the security context from GatewayTagProviderRpc. The
 * RunsOnClient annotations give the client permission each call requires: tag-edit for the four
 * write methods and unrestricted for browsing and alarm-state reads. Array results are returned as
 * fixed-size lists backed by those arrays.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.rpc.impl.IALabsTagRpc;
import com.garvozo.ignition.common.script.builtin.ialabs.BrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmDefinition;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayTagProviderRpc;

import java.util.Arrays;
import java.util.List;

import org.python.core.PyObject;

public class IALabsTagRpcImpl implements IALabsTagRpc {
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-edit")
    public void addTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        utilities().addTagImpl(pyArgs, keywords);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-edit")
    public void editTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        utilities().editTagImpl(pyArgs, keywords);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-edit")
    public void editTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        utilities().editTagsImpl(pyArgs, keywords);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-edit")
    public void editAlarmConfigImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        utilities().editAlarmConfigImpl(pyArgs, keywords);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<BrowseTag> browseTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        BrowseTag[] res = utilities().browseTagsImpl(pyArgs, keywords);
        return Arrays.<BrowseTag>asList(res);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<BrowseTag> browseTagsSimpleImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        BrowseTag[] res = utilities().browseTagsSimpleImpl(pyArgs, keywords);
        return Arrays.<BrowseTag>asList(res);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<TagAlarmDefinition> getAlarmStatesImpl(String tagPath) throws Exception {
        TagAlarmDefinition[] res = utilities().getAlarmStatesImpl(tagPath);
        return Arrays.<TagAlarmDefinition>asList(res);
    }

    /**
     * Reads the gateway context and project name from RpcDelegate at call time, so a fresh
     * utilities object is built for the current request's project on every call.
     */
    private SessionLegacyGatewayTagUtilities utilities() {
        return new SessionLegacyGatewayTagUtilities(RpcDelegate.getRequest().getGatewayContext());
    }

    private static class SessionLegacyGatewayTagUtilities extends LegacyGatewayTagUtilities {
        public SessionLegacyGatewayTagUtilities(GatewayContext context) {
            super(context, getDefaultTagProvider(context, RpcDelegate.projectName()));
        }

        /**
         * A project whose properties cannot be found gets an empty provider name instead of an
         * exception.
         */
        private static String getDefaultTagProvider(GatewayContext context, String projectName) {
            try {
                return context
                    .getProjectManager()
                    .getProjectProps(projectName)
                    .getDefaultSQLTagsProviderName();
            } catch (ResourceCollectionNotFoundException e) {
                return "";
            }
        }

        @Override
        protected SecurityContext getSecurityContext() {
            return GatewayTagProviderRpc.getSecurityContext();
        }
    }
}
