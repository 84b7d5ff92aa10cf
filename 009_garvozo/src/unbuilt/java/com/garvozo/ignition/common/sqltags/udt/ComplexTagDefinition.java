/*
 * Builds and edits the definition of a user-defined type or an instance of one as a flat map of
 * members keyed by UID. Nested members carry dotted UIDs made of their parent's UID and their own.
 * Members come from a copied source tag, from a parent type merged with an instance definition, or
 * from a tree of plain tags through createTypeFrom and addTagMembersDeep. Per-member property
 * overrides live in one OverrideMap attribute, and getOverrides creates it lazily.
 * isMemberInherited decides which members count as local, and both copying and getLocalMembers
 * depend on it.
 */
package com.garvozo.ignition.common.sqltags.udt;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.MutableComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ComplexTagDefinition extends TagDefinition implements MutableComplexTag {
	TagPath typePath;

	Map<String, Member> members = new HashMap<>();

	/**
	 * Attributes of the instance definition alone, before merging with the parent type; only the
	 * instance-merging constructor sets them, and they stay null otherwise.
	 */
	Map<TagProp, Object> localAttributes = null;

	public ComplexTagDefinition() {
	}

	/**
	 * Copies the source's attributes and, when it is complex, its non-opaque members, but takes
	 * the type path from the caller instead of the source.
	 */
	public ComplexTagDefinition(TagPath typePath, Tag source) {
		super(source, false);
		this.typePath = typePath;
		if (source instanceof ComplexTag) {
			ComplexTag copy = (ComplexTag)source;
			addMembers(copy.getMembers(false), false);
		}
	}

	public ComplexTagDefinition(Tag source) {
		this(source, true);
	}

	public ComplexTagDefinition(Tag source, boolean copyMembers) {
		this(source, copyMembers, false);
	}

	/**
	 * The type path is set only when the source is complex and otherwise stays null. With
	 * localMembersOnly, members that isMemberInherited reports as defined by another type are
	 * skipped.
	 */
	public ComplexTagDefinition(Tag source, boolean copyMembers, boolean localMembersOnly) {
		super(source, false);
		if (source instanceof ComplexTag) {
			ComplexTag copy = (ComplexTag)source;
			this.typePath = copy.getFullyQualifiedType();
			if (copyMembers) {
				addMembers(copy.getMembers(false), localMembersOnly);
			}
		}
	}

	/**
	 * Builds the effective definition of an instance. The parent type's opaque members are added
	 * first, so a type definition's own members with the same UID replace them when they are added
	 * afterwards.
	 */
	public ComplexTagDefinition(Tag instanceDef, ComplexTag parentType) {
		super(instanceDef.getName(), instanceDef.getType());
		if (parentType != null) {
			addMembers(parentType.getMembers(true), false);
		}
		setEnabled(instanceDef.isEnabled());

		// Only a type definition carries its own type path; anything else takes the parent's, or
		// null when there is no parent.
		if (instanceDef.getType() == TagType.UDT_DEF && instanceDef instanceof ComplexTag) {
			ComplexTag local = (ComplexTag)instanceDef;
			typePath = local.getFullyQualifiedType();
			addMembers(local.getMembers(false), false);
		} else {
			typePath = parentType == null ? null : parentType.getFullyQualifiedType();
		}

		// First copy over all the unique properties from the parent type.
		Map<TagProp, Object> baseAttr = getAttributesFrom(parentType);
		// And all the unique properties on the instance def
		Map<TagProp, Object> localAttr = getAttributesFrom(instanceDef);
		this.localAttributes = localAttr;
		Map<TagProp, Object> attr;
		// With no parent type, the instance's attributes are used as they stand.
		if (baseAttr == null) {
			attr = localAttr;
		} else {
			attr = new HashMap<>();

			// Copy over all base attributes which are NOT merged later
			EnumSet<TagProp> mergable = EnumSet.of(TagProp.ExtendedProperties, TagProp.PropertyOverrides);
			for (Map.Entry<TagProp, Object> e : baseAttr.entrySet()) {
				if (e.getKey() == TagProp.ExtendedProperties) {
					// Extended properties are combined through ExtendedPropertySet.extend from the
					// base set and the local one, which is null when the instance has none.
					PropertySet basePS = (PropertySet)e.getValue();
					PropertySet localPS = (PropertySet)localAttr.get(e.getKey());
					attr.put(e.getKey(), ExtendedPropertySet.extend(basePS, localPS));
				} else if (e.getKey() == TagProp.PropertyOverrides) {
					// A fresh OverrideMap receives the base overrides first and the local ones
					// second.
					OverrideMap newOverrides = new OverrideMap();
					OverrideMap baseOverrides = (OverrideMap)e.getValue();
					OverrideMap localOverrides = (OverrideMap)localAttr.get(e.getKey());
					newOverrides.merge(baseOverrides);
					newOverrides.merge(localOverrides);
					attr.put(e.getKey(), newOverrides);
				} else {
					attr.put(e.getKey(), e.getValue());
				}
			}
			// Copy over all local properties which overwrite parent values
			for (Map.Entry<TagProp, Object> e : localAttr.entrySet()) {
				// Local values replace base ones, except for the two merged properties already
				// written, which must keep the combined value instead of the bare local one.
				if (mergable.contains(e.getKey()) && attr.containsKey(e.getKey()))
					continue;
				attr.put(e.getKey(), e.getValue());
			}
		}

		setRawAttributes(attr);
	}

	public ComplexTagDefinition(String name, TagType type) {
		super(name, type);
		// The type path is a single-element path named after the tag itself.
		typePath = new BasicTagPath("", Arrays.asList(name));
	}

	@Override
	public TagPath getFullyQualifiedType() {
		return typePath;
	}

	public TagPath getParentType() {
		String typeStr = (String)getAttribute(TagProp.UDTParentType).getValue();
		// A blank UDTParentType attribute means there is no parent type and gives null.
		return StringUtils.isBlank(typeStr) ? null : TagPathParser.parseSafe(typeStr);
	}

	@Override
	public Collection<Member> getMembers(boolean opaque) {
		return getMembers(false, opaque);
	}

	public Collection<Member> getLocalMembers(boolean opaque) {
		return getMembers(true, opaque);
	}

	protected Collection<Member> getMembers(boolean localOnly, boolean opaque) {
		Collection<Member> ret = null;
		// Opaque members are wrapped together with their overrides; both paths honour localOnly.
		if (opaque) {
			ret = new ArrayList<Member>();
			for (Member m : members.values()) {
				if (localOnly && isMemberInherited(m))
					continue;
				// Each opaque wrapper gets this definition's override set for the member, which
				// getOverrides creates if absent. Listing opaque members can therefore add empty
				// entries to the PropertyOverrides attribute.
				ret.add(opaque ? new OpaqueMember(m, getOverrides(m.getUID())) : m);
			}
		} else {
			ret = new ArrayList<Member>(members.size());
			for (Member m : members.values()) {
				if (localOnly && isMemberInherited(m))
					continue;
				ret.add(m);
			}
		}
		return ret;
	}

	@Override
	public Member getMember(String memberUID) {
		if (StringUtils.isBlank(memberUID)) {
			// A blank UID names the definition itself, returned as a new pseudo-member with UID
			// __root__ that holds this tag and has no folder.
			return new DefaultMember(null, this, getFullyQualifiedType(), "__root__", null);
		}
		return members.get(memberUID);
	}

	@Override
	public boolean isTypeDef() {
		return getType() == TagType.UDT_DEF;
	}

	@Override
	public PropertySet getOverrides(String memberUID) {
		// Both the override map and the per-member set are created on first request and stored, so
		// edits to the returned set persist in the attribute.
		OverrideMap overrides = (OverrideMap)getAttribute(TagProp.PropertyOverrides).getValue();
		if (overrides == null) {
			overrides = new OverrideMap();
			setAttribute(TagProp.PropertyOverrides, new BasicTagValue(overrides));
		}
		PropertySet ret = overrides.get(memberUID);
		if (ret == null) {
			ret = new BasicPropertySet();
			overrides.put(memberUID, ret);
		}
		return ret;
	}

	@Override
	public List<Member> addMember(String parentUID, Tag member) {
		// When parentUID is null or unknown, append receives a null base path and the name alone.
		Member parent = parentUID == null ? null : getMember(parentUID);
		TagPath fullPath = BasicTagPath.append(parent == null ? null : parent.getQualifiedName(),
				member.getName());
		return addMember(parentUID, fullPath, member);
	}

	public List<Member> addMember(String parentUID, TagPath fullPath, Tag member) {
		List<Member> ret = new ArrayList<Member>();
		TagPath type = getFullyQualifiedType();

		// The UID comes from the tag's UDTMemberUID attribute. When that is blank, a random UUID
		// is generated and written back to mutable tags, so the same tag keeps that UID if it is
		// added again.
		String uid = (String)member.getAttribute(TagProp.UDTMemberUID).getValue();
		if (StringUtils.isBlank(uid)) {
			uid = UUID.randomUUID().toString();
			if (member instanceof MutableTag) {
				((MutableTag)member).setAttribute(TagProp.UDTMemberUID, new BasicTagValue(uid));
			}
		}

		// The member for the tag itself is always the first element of the result;
		// addTagMembersDeep relies on this.
		Member base = new DefaultMember(fullPath, member, type, uid, parentUID);
		ret.add(base);
		addMember(base);

		// A complex tag also brings its opaque members, re-rooted under the new member by
		// compositeMember. For example, a member with UID a holding sub-member b becomes a.b.
		if (member instanceof ComplexTag) {
			ComplexTag cpx = (ComplexTag)member;
			type = cpx.getFullyQualifiedType();
			Collection<Member> members = cpx.getMembers(true);

			for (Member m : members) {
				Member subMember = DefaultMember.compositeMember(base, m);
				addMember(subMember);
				ret.add(subMember);
			}
		}
		return ret;
	}

	protected void addMembers(Collection<Member> members, boolean localOnly) {
		for (Member m : members) {
			if (localOnly && isMemberInherited(m)) {
				continue;
			}
			addMember(m);
		}
	}

	public void addCompositeMember(Member definingMember, Collection<Member> opaqueSubMembers) {
		addMember(definingMember);
		if (opaqueSubMembers != null) {
			for (Member m : opaqueSubMembers) {
				addMember(DefaultMember.compositeMember(definingMember, m));
			}
		}
	}

	public void addMembers(TagPath basePath, Collection<Member> members) {
		for (Member m : members) {
			TagPath p = BasicTagPath.append(basePath, m.getQualifiedName());
			Member newMem = new DefaultMember(p, m.getObject(), m.getDefiningType(), m.getUID(), m.getFolderUID());
			addMember(newMem);
		}
	}

	protected void addMember(Member member) {
		// A member added under an existing UID replaces the earlier one.
		members.put(member.getUID(), member);
	}

	@Override
	public void removeMember(String memberUID) {
		// A blank UID refers to the root pseudo-member returned by getMember, so nothing is
		// removed.
		if (StringUtils.isBlank(memberUID)) {
			return;
		} else {
			members.remove(memberUID);
		}
	}

	protected boolean isMemberInherited(Member m) {
		// In an instance, every member counts as inherited. In a type, a member is local when it
		// has no defining type or its defining type equals this definition's type path.
		if (getType() == TagType.UDT_INST)
			return true;
		TagPath targetType = getFullyQualifiedType();
		TagPath memType = m.getDefiningType();
		return memType != null && !TypeUtilities.equals(memType, targetType);
	}

	public static TagPath getTypePathFor(Tag tag) {
		// Same parsing as getParentType, but for any tag.
		String parent = (String)tag.getAttribute(TagProp.UDTParentType).getValue();
		return StringUtils.isBlank(parent) ? null : TagPathParser.parseSafe(parent);
	}

	public static ComplexTagDefinition createTypeFrom(List<? extends TagNode> tags) {
		// The starting name comes from the resource bundle. A selection of exactly one folder
		// becomes the type itself: the type takes the folder's name, and the folder's children
		// become top-level members.
		ComplexTagDefinition ret = new ComplexTagDefinition(
				BundleUtil.get().getStringLenient("sqltags.NewDataType.DefaultName"), TagType.UDT_DEF);
		if (tags.size() == 1 && tags.get(0).getType() == TagType.Folder) {
			ret.setName(tags.get(0).getName());
			tags = tags.get(0).getChildren();
		}
		for (TagNode n : tags) {
			ret.addTagMembersDeep(n, null, null);
		}
		return ret;
	}

	protected void addTagMembersDeep(TagNode node, String parentId, TagPath curPath) {
		String newParentId = parentId;
		TagPath newPath = curPath;

		// Folders and non-definition nodes are copied into a new TagDefinition. Other definitions
		// are added as they are, so the member shares the given object.
		TagDefinition toAdd = (node instanceof TagDefinition && node.getType() != TagType.Folder) ?
				(TagDefinition)node :
				new TagDefinition(node, false);

		newPath = BasicTagPath.append(curPath, toAdd.getName());
		Member newMem = addMember(parentId, newPath, toAdd).get(0);
		// The UID of the member just added becomes the parent UID for a folder's children and the
		// prefix for moved overrides.
		newParentId = newMem.getUID();

		if (toAdd.getType() == TagType.UDT_INST) {
			// overrides defined on instance def need to be recorded under type def since that's where they belong
			OverrideMap overrides = (OverrideMap)toAdd.getAttribute(TagProp.PropertyOverrides).getValue();
			OverrideMap parentOverrides = getPropertyOverrides();
			// Each instance override is re-keyed with the new member's UID as a prefix, matching
			// the composite member UIDs. For example, an override for b on an instance member with
			// UID a is stored under a.b. The instance's own override attribute is then cleared.
			toAdd.setAttribute(TagProp.PropertyOverrides, null);
			if (overrides != null) {
				for (Map.Entry<String, PropertySet> e : overrides.entrySet()) {
					parentOverrides.put(newParentId + '.' + e.getKey(), e.getValue());
				}
			}
		}

		// Recursion follows the original node's type, not the copy's.
		if (node.getType() == TagType.Folder) {
			for (TagNode n : node.getChildren()) {
				addTagMembersDeep(n, newParentId, newPath);
			}
		}
	}
}
