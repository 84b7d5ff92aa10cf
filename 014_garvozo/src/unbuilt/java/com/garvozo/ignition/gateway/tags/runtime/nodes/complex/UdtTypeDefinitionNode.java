/*
 * Represents a UDT type definition. It chooses which node class to build for each member, answers
 * the definition-info and dependant-count properties itself, and passes member changes on to
 * typeNode when one is set. All other properties and super-member handling fall through to
 * AbstractTopLevelUdtTag.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class UdtTypeDefinitionNode extends AbstractTopLevelUdtTag {
	public UdtTypeDefinitionNode(NodeId id, GatewayProviderContext context) {
		super(id, context);
	}

	@Override
	@NotNull
	public TagObjectType getCoreType() {
		return TagObjectType.UdtType;
	}

	@Override
	protected TagPropertyModel instantiatePropertyModel() {
		return new TagPropertyModel();
	}

	@Override
	protected TagNode instantiateNode(NodeId id, TagObjectType type, boolean inherited) {
		// A null type gives a partial definition, and a folder keeps its inherited flag. A
		// UdtInstance becomes a composite definition only when it is not inherited, so an
		// inherited UdtInstance, like any other type, falls through to MemberTagDefinition.
		if (type == null) {
			return new PartialNodeDefinition(id, getProviderContext());
		} else if (type == TagObjectType.Folder) {
			return new UdtFolderNode(id, inherited, false, getProviderContext());
		} else if (!inherited && type == TagObjectType.UdtInstance) {
			return new CompositeTagDefinition(id, getProviderContext());
		} else {
			return new MemberTagDefinition(id, inherited, type, getProviderContext());
		}
	}

	@Override
	protected TagNode instantiateFolder(NodeId folderId) {
		// Folders created here are always marked as not inherited, unlike folders made through
		// instantiateNode.
		return new UdtFolderNode(folderId, false, false, getProviderContext());
	}

	@Override
	public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {

		if (RuntimeTagProps.DefinitionInfo.equals(prop)) {
			// Members are keyed by path, so two members with the same path leave only the later
			// one's browse info.
			Map<TagPath, NodeDescription> members = new HashMap<>();
			getMembers().getNodes().forEach(n -> members.put(n.getPath(), n.getBrowseInfo()));
			return (T) new UdtDefinitionInfo(getPath(), getBrowseInfo(), members);
		} else if (RuntimeTagProps.DependantCount.equals(prop)) {
			// Without a typeNode the count is reported as 0.
			return (T) BasicQualifiedValue.unwrap(typeNode == null ? 0 : typeNode.getDependantCount());
		}

		return super.getPropertyValue(prop);
	}

	@Override
	protected void notifyDependantsMembersChanged(List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
		// With no typeNode the change lists are dropped and no dependant is told.
		if (typeNode != null) {
			typeNode.publishMembersChanged(newMembers, invalidMembers, deletedMembers);
		}
	}

	@Override
	public void onSuperMembersChanged(NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
		super.onSuperMembersChanged(typeDefId, newMembers, invalidMembers, deletedMembers);

	}
}
