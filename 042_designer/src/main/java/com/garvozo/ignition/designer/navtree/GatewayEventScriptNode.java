/*
 * A gateway event script node built on the legacy-migration node, passing
 * ScriptConfig.RESOURCE_TYPE and 1 as the engine argument. Its new types are the keys of
 * GatewayEventScriptType.BY_RESOURCE_TYPE, and each value creates one child node against the
 * shared script workspace. Children are withheld whenever the inherited state logic reports
 * anything but nothing to do.
 */
package com.garvozo.ignition.designer.navtree;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.scripteditor.GatewayEventScriptType;
import com.garvozo.ignition.designer.scripteditor.workspace.ScriptWorkspace;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class GatewayEventScriptNode extends EventScriptSingletonNode {

    private final ScriptWorkspace workspace;


    public GatewayEventScriptNode(ScriptWorkspace workspace) {
        super(workspace.getContext(), ScriptConfig.RESOURCE_TYPE, 1);
        this.workspace = workspace;
        setName("GlobalScript");
        setText(BundleUtil.get().getString("Actions.GlobalEvents.Name"));
        setIcon(NavTreeIcon.createIcon("nav/event-scripts-gateway.png"));
        setTooltip(BundleUtil.get().getString("Actions.GlobalEvents.Desc"));
    }

    @Override
    protected ScriptConfig deserializeConfig(Resource resource) {
        try {
            // orElseThrow throws if the resource has no data. On a SerializationException the user
            // sees an error and null is returned, which makes migrateLegacyConfig's Optional
            // empty, so it throws there.
            return (ScriptConfig) context.deserialize(resource.getData().orElseThrow().getBytes(), Logger.getLogger(getClass()));
        } catch (SerializationException e) {
            ErrorUtil.showError("Unable to deserialize legacy script config file");
        }
        return null;
    }

    @Override
    protected Set<ResourceType> getResourceTypes() {
        // This key set also filters the singleton types in requiresRecreate.
        return GatewayEventScriptType.BY_RESOURCE_TYPE.keySet();
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        // The tree shows no script types at all until the project is in the nothing-to-do state.
        if (shouldHideNodes()) {
            return Collections.emptyList();
        }

        // Creates one node per script type, sorted folders first and then by path; List.copyOf
        // makes the result unmodifiable.
        return List.copyOf(GatewayEventScriptType.BY_RESOURCE_TYPE.values().stream()
            .map(gatewayEventScriptType -> gatewayEventScriptType.createNode(workspace))
            .sorted(EVENT_RESOURCE_COMPARATOR)
            .toList());
    }

    @Override
    protected boolean requiresRecreate(ResourceId resourceId) {
        // Recreates the node when the base class asks, when the changed resource is of the legacy
        // config type, or when it is of a singleton script type. A change to a non-singleton type
        // is left to the base check alone.
        return super.requiresRecreate(resourceId)
            || resourceId.getResourceType().equals(getResourceType())
            || getResourceTypes().stream()
            .filter(resourceType -> GatewayEventScriptType.BY_RESOURCE_TYPE.get(resourceType).isSingleton())
            .collect(Collectors.toUnmodifiableSet())
            .contains(resourceId.getResourceType());
    }

}
