/*
 * Runtime node for a UDT type definition rather than an instance: it builds member nodes of
 * definition kinds, answers two runtime properties itself and passes every other property to the
 * superclass. Member changes reach dependant instances only through typeNode; with no typeNode
 * they go nowhere. When the node turns valid and something depends on it, it records which members
 * were valid before the superclass recomputes validity, then reports only the members that became
 * valid. A type with a TypeId and no parent in its property model gets a specific
 * configuration-error browse value when that TypeId cannot be resolved.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * A tag node representing a UdtType, not an actual Instance. This type only functions as a container for
 * TagNode definitions, which also includes other UdtType definitions.
 */
public class UdtTypeDefinitionNode extends AbstractTopLevelUdtTag {

    public UdtTypeDefinitionNode(NodeId nodeId, GatewayProviderContext context) {
        super(nodeId, context);
    }

    @Override
    public @NonNull TagObjectType getCoreType() {
        return TagObjectType.UdtType;
    }

    @Override
    protected TagPropertyModel instantiatePropertyModel() {
        return new TagPropertyModel();
    }

    @Override
    protected TagNode instantiateNode(NodeId nodeId, TagObjectType type, boolean inherited) {
        // A null type yields a partial definition; folders keep the caller's inherited flag.
        if (type == null) {
            return new PartialNodeDefinition(nodeId, getProviderContext());
        } else if (type == TagObjectType.Folder) {
            return new UdtFolderNode(nodeId, inherited, false, getProviderContext());
        } else if (inherited || type != TagObjectType.UdtInstance) {
            return new MemberTagDefinition(nodeId, inherited, type, getProviderContext());
        } else {
            return new CompositeTagDefinition(nodeId, getProviderContext());
        }
    }

    @Override
    protected TagNode instantiateFolder(NodeId folderId) {
        // Unlike folders made through instantiateNode, folders created here always pass false for
        // both flags.
        return new UdtFolderNode(folderId, false, false, getProviderContext());
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        if (RuntimeTagProps.DefinitionInfo.equals(prop)) {
            // Built fresh on each call from the current members; members sharing a path leave only
            // the last one seen in the map.
            Map<TagPath, NodeDescription> members = new HashMap<>();
            getMembers().getNodes().forEach(n -> members.put(n.getPath(), n.getBrowseInfo()));
            return (T) new UdtDefinitionInfo(getPath(), getBrowseInfo(), members);
        } else if (RuntimeTagProps.DependantCount.equals(prop)) {
            // With no typeNode the dependant count reads as 0.
            return (T) BasicQualifiedValue.unwrap(typeNode == null ? 0 : typeNode.getDependantCount());
        }

        return super.getPropertyValue(prop);
    }

    @Override
    public void onParentPathChanged() {
        super.onParentPathChanged();
        // The Path change is broadcast to members only once the node is started.
        if (isStarted()) {
            fireMemberPropertiesChanged(null, Collections.singleton(WellKnownTagProps.Path), false);
        }
    }

    @Override
    protected void onValidityChanged(boolean valid) {
        // Capture our existing valid members, if any, to determine if the valid set has changed.
        // This is only needed when something depends on this type.
        Set<TagNode> validNodes = null;
        // The snapshot is skipped unless the node is turning valid and has at least one dependant,
        // so the comparison below runs only then.
        if (valid && typeNode != null && typeNode.getDependantCount() > 0) {
            validNodes = getMembers().getNodes().stream().filter(TagNode::isValid).collect(Collectors.toSet());
        }

        // The superclass call can change member validity, so the snapshot must be taken before it.
        super.onValidityChanged(valid);

        // valid nodes only changed if the top level attribute is 'valid'.
        if (validNodes != null) {
            Set<TagNode> finalValidNodes = validNodes;
            List<TagNode> newValidNodes =
                    getMembers().getNodes().stream()
                            .filter(node -> node.isValid() && !finalValidNodes.contains(node))
                            .toList();

            // For example, valid members {A} before and {A, B} after gives a notice listing only
            // B; members that turned invalid are not reported here.
            if (!newValidNodes.isEmpty()) {
                notifyDependantsMembersChanged(newValidNodes, null, null);
            }
        }

        if (valid) {
            // Runs on every change to valid, whether or not anything depends on this type.
            onChildConfigurationChanged();
        }
    }

    @Override
    protected void notifyDependantsMembersChanged(
        List<TagNode> newMembers,
        List<NodeId> invalidMembers,
        List<NodeId> deletedMembers
    ) {
        if (typeNode != null) {
            typeNode.publishMembersChanged(newMembers, invalidMembers, deletedMembers);
        }
    }

    @Override
    protected QualifiedValue getInvalidTypeBrowseValue() {
        String typeId = getPropertyModel().get(WellKnownTagProps.TypeId);
        GatewayProviderContext context = getProviderContext();

        // Other cases, including a missing context or a blank TypeId, fall back to the superclass
        // value.
        if (context != null && !StringUtils.isBlank(typeId) && getPropertyModel().getParent() == null) {
            final String message;

            // A null type manager skips the registration check and yields the configuration-error
            // message naming the TypeId.
            if (context.getTypeManager() != null && !context.getTypeManager().getRegisteredTypes().contains(typeId)) {
                message = BundleUtil.i18n("TagQualities.ParentTypeNotFound");
            } else {
                message = BundleUtil.i18n("TagQualities.ParentTypeConfigError", typeId);
            }

            return new BasicQualifiedValue(null, QualityCode.Error_Configuration.derive(message));
        } else {
            return super.getInvalidTypeBrowseValue();
        }
    }

}
