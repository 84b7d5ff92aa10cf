package com.garvozo.ignition.common.sqltags.udt;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.ExtendedAlarmConfiguration;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.ExtendedTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.python.google.common.collect.Sets;

/**
 * A definition of a UDT. It extends TagDefinition and adds a
 * flattened list of members and the type path.
 */
public class ComplexTagDefinition extends TagDefinition implements MutableComplexTag {

    /**
     * Set by the constructors from the source's type or the given path; may stay null when built
     * from a non-complex tag or with no parent type.
     */
    TagPath typePath;
    /**
     * Keyed by member UID, so adding a member whose UID is already present replaces the earlier
     * entry rather than duplicating it.
     */
    Map<String, Member> members = new HashMap<String, Member>();

    // The instance's own attributes, before merging with the parent type
    PropertySet localAttributes = null;

    /**
     * Default constructor.
     */
    public ComplexTagDefinition() {
    }

    /**
     * Construct a copy of an existing tag. All attributes and properties are
     * copied locally from the original. The type path is set to the given one.
     * If the original is a complex tag of any type, it's members will also be
     * copied and added locally.
     *
     * @param typePath The type path.
     * @param source   An existing tag.
     */
    public ComplexTagDefinition(TagPath typePath, Tag source) {
        // Attributes are copied first; the members added below come only from a ComplexTag source
        // and are never filtered by inheritance here.
        super(source, false);
        this.typePath = typePath;
        if (source instanceof ComplexTag) {
            final ComplexTag copy = (ComplexTag) source;
            addMembers(copy.getMembers(false), false);
        }
    }

    public ComplexTagDefinition(Tag source) {
        this(source, true);
    }

    /**
     * Construct a copy of an existing tag. All attributes and properties are
     * copied locally from the original. If the original is a complex tag, it's
     * type path will be set from the original, and it's members may also be
     * copied and added locally.
     *
     * @param source      An existing tag.
     * @param copyMembers If {@code true}, the members of the source will be copied.
     *                    If {@code false}, only the type path will be used.
     */
    public ComplexTagDefinition(Tag source, boolean copyMembers) {
        this(source, copyMembers, false);
    }

    /**
     * Construct a copy of an existing tag. All attributes and properties are
     * copied locally from the original. If the original is a complex tag, it's
     * type path will be set from the original, and it's members may also be
     * copied and added locally.
     *
     * @param source           An existing tag.
     * @param copyMembers      If {@code true}, the members of the source will be copied.
     *                         If {@code false}, only the type path will be used.
     * @param localMembersOnly Indicate that only the declared members of the source should be copied.
     *                         If {@code false}, all members will be copied. This is only used if copyMembers is
     *                         {@code true}, and source is a ComplexTag
     */
    public ComplexTagDefinition(Tag source, boolean copyMembers, boolean localMembersOnly) {
        // The type path stays null unless the source is a ComplexTag, since only then is there a
        // type to copy.
        super(source, false);

        if (source instanceof ComplexTag) {
            final ComplexTag copy = (ComplexTag) source;
            this.typePath = copy.getFullyQualifiedType();

            if (copyMembers)
                addMembers(copy.getMembers(false), localMembersOnly);
        }
    }

    /**
     * Builds an instance view by layering the instance's own attributes over those of its parent
     * type; parentType may be null, in which case only the instance's attributes are used.
     */
    public ComplexTagDefinition(Tag instanceDef, ComplexTag parentType) {
        super(instanceDef.getName(), instanceDef.getType());
        // Parent members go in first so that members declared on a UDT_DEF instanceDef, added
        // later under the same UID, replace them.
        if (parentType != null)
            addMembers(parentType.getMembers(true), false);

        setEnabled(instanceDef.isEnabled());
        // Only a definition supplies its own type path and members; an instance takes the parent's
        // type path.
        if (instanceDef.getType() == TagType.UDT_DEF && instanceDef instanceof ComplexTag) {
            final ComplexTag local = (ComplexTag) instanceDef;
            typePath = local.getFullyQualifiedType();
            addMembers(local.getMembers(false), false);
        } else
            typePath = parentType == null ? null : parentType.getFullyQualifiedType();

        // localAttributes keeps the unmerged attributes of the instance, so its own values stay
        // reachable after the merge.
        PropertySet baseAttr = getAttributesFrom(parentType), attr, localAttr = getAttributesFrom(instanceDef);
        localAttributes = localAttr;

        if (baseAttr == null) attr = localAttr;
        else {
            attr = new BasicPropertySet();
            // These four properties hold nested structures that are combined with the local value
            // instead of being replaced by it.
            final Set<Property<?>> mergable = Sets.<Property<?>>newHashSet(
                    TagProp.ExtendedProperties, TagProp.PropertyOverrides, TagProp.EventScripts,
                    TagAttribute.AlarmConfiguration);

            // Combine attributes
            for (PropertyValue e : baseAttr) {
                if (e.getProperty().equals(TagProp.ExtendedProperties)) {
                    // Extended properties: local entries are laid over the base set rather than
                    // discarding it.
                    PropertySet basePS = (PropertySet) e.getValue(), localPS = (PropertySet) localAttr.get(e.getProperty());
                    attr.set(e.getProperty(), ExtendedPropertySet.extend(basePS, localPS));
                } else if (e.getProperty().equals(TagProp.PropertyOverrides)) {
                    // The base map is wrapped in a new OverrideMap before extending, so the local
                    // overrides are added to the new map and not written into the parent type's
                    // own map.
                    OverrideMap newOverrides = new OverrideMap((OverrideMap) e.getValue(), false),
                            localOverrides = (OverrideMap) localAttr.get(e.getProperty());
                    newOverrides.extend(localOverrides);
                    attr.set(e.getProperty(), newOverrides);
                } else if (e.getProperty().equals(TagProp.EventScripts)) {
                    TagEventScripts base = (TagEventScripts) e.getValue(),
                            local = (TagEventScripts) localAttr.get(TagProp.EventScripts);
                    attr.set(e.getProperty(), ExtendedTagEventScripts.extend(base, local));
                } else if (e.getProperty().equals(TagAttribute.AlarmConfiguration)) {
                    AlarmConfiguration base = (AlarmConfiguration) e.getValue(),
                            local = localAttr.get(TagAttribute.AlarmConfiguration);
                    attr.set(e.getProperty(), ExtendedAlarmConfiguration.extend(base, local));
                } else {
                    attr.set(e.getProperty(), e.getValue());
                }
            }

            // Override or add attributes
            for (PropertyValue e : localAttr) {
                // A mergeable property is copied from the local set only if the base lacked it;
                // otherwise the combined value from the first loop is kept, while plain properties
                // from the instance always win over the base.
                if (!mergable.contains(e.getProperty()) || !attr.contains(e.getProperty()))
                    attr.set(e.getProperty(), e.getValue());
            }


        }
        // With no parent attributes the local set is merged unchanged.
        this.merge(attr);
    }

    public ComplexTagDefinition(String name, TagType type) {
        super(name, type);
        // The type path is a single element holding the tag name, on an empty source string.
        typePath = new BasicTagPath("", Arrays.asList(name));
    }

    /**
     * Get the full type path for the defining type.
     *
     * @return The qualified, fully qualified name into the type container tree.
     */
    public TagPath getFullyQualifiedType() {
        return typePath;
    }

    public TagPath getParentType() {
        // A blank parent type attribute yields null; anything else goes through parseSafe.
        String typeStr = (String) getAttribute(TagProp.UDTParentType).getValue();
        return StringUtils.isBlank(typeStr) ? null : TagPathParser.parseSafe(typeStr);
    }

    /**
     * Get a collection of all members contained in the type tree.
     * <br/>
     * If Opaque is true, then any nested complex types will be represented as an
     * OpaqueMember, rather then their concrete member class.
     *
     * @param opaque If true, collection containing OpaqueMembers will be returned.
     *               <p/>
     *               If false, the concrete implementations will be returned.
     * @return All known members within the type tree.
     */
    public Collection<Member> getMembers(boolean opaque) {
        return getMembers(false, opaque);
    }

    /**
     * Get a collection of all members contained in the type directly. Inherited
     * members will not be returned.
     * <br/>
     * If Opaque is true, then any nested complex types will be represented as an
     * OpaqueMember, rather then their concrete member class.
     *
     * @param opaque If true, collection containing OpaqueMembers will be returned.
     *               <p/>
     *               If false, the concrete implementations will be returned.
     * @return All local members.
     */
    public Collection<Member> getLocalMembers(boolean opaque) {
        return getMembers(true, opaque);
    }

    /**
     * Get a collection of the members contained in the type. Inherited
     * members are left out if localOnly is set.
     * <br/>
     * If Opaque is true, then any nested complex types will be represented as an
     * OpaqueMember, rather then their concrete member class.
     *
     * @param localOnly Indicates that only the members declared in this tag should be returned.
     * @param opaque    If true, collection containing OpaqueMembers will be returned.
     *                  <p/>
     *                  If false, the concrete implementations will be returned.
     * @return The matching members.
     */
    protected Collection<Member> getMembers(boolean localOnly, boolean opaque) {
        Collection<Member> ret = null;
        ret = new ArrayList<Member>();

        for (Member m : members.values()) {
            // For a UDT_INST every member counts as inherited, so localOnly returns an empty
            // collection.
            if (localOnly && isMemberInherited(m))
                continue;
            // Opaque wrapping pairs each member with its override set, and getOverrides creates
            // that set when missing, so an opaque read can add empty entries to the override map.
            ret.add((opaque ? new OpaqueMember(m, getOverrides(m.getUID())) : m));
        }

        return ret;
    }

    /**
     * Get a member by it's unique ID.
     *
     * @param memberUid The unique member ID.
     * @return The member, a root member for this tag if the ID is blank, or {@code null} if not found.
     */
    public Member getMember(String memberUid) {
        // A blank UID stands for the tag itself: a fresh "__root__" member built on each call and
        // not kept in the map.
        if (StringUtils.isBlank(memberUid))
            return new DefaultMember(null, this, getFullyQualifiedType(), "__root__", null);
        else
            return members.get(memberUid);
    }

    public boolean isTypeDef() {
        return getType() == TagType.UDT_DEF;
    }

    public PropertySet getOverrides(String memberUid) {
        return getPropertyOverrides().getOrCreate(memberUid);
    }

    public List<Member> addMember(String parentUid, Tag member) {
        // An unknown parentUid gives a null parent, so the member is placed at the top level.
        Member parent = (parentUid == null ? null : getMember(parentUid));
        TagPath fullPath = BasicTagPath.append(parent == null ? null : parent.getQualifiedName(), member.getName());
        return addMember(parentUid, fullPath, member);
    }

    public List<Member> addMember(String parentUid, TagPath fullPath, Tag member) {
        List<Member> ret = new ArrayList<Member>();
        TagPath type = this.getFullyQualifiedType();
        // Members without a UID get a random one; it is written back to the tag only if the tag is
        // mutable, so an immutable tag gets a different UID each time it is added.
        String uid = (String) member.getAttribute(TagProp.UDTMemberUID).getValue();
        if (StringUtils.isBlank(uid)) {
            uid = UUID.randomUUID().toString();
            if (member instanceof MutableTag)
                ((MutableTag) member).setAttribute(TagProp.UDTMemberUID, new BasicQualifiedValue(uid));
        }

        Member base = new DefaultMember(fullPath, member, type, uid, parentUid);
        ret.add(base);
        addMember(base);

        if (member instanceof ComplexTag) {
            ComplexTag cpx = (ComplexTag) member;
            // This reassignment is not read again; sub-members keep their own defining types
            // through compositeMember.
            type = cpx.getFullyQualifiedType();

            // Nested members are stored flat under compound UIDs of the form "parentUid.childUid",
            // with their paths placed under the new member's path.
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
            if (localOnly && isMemberInherited(m))
                continue;
            addMember(m);
        }
    }

    public void addCompositeMember(Member definingMember, Collection<Member> opaqueSubMembers) {
        addMember(definingMember);
        if (opaqueSubMembers != null)
            for (Member m : opaqueSubMembers)
                addMember(DefaultMember.compositeMember(definingMember, m));
    }

    public void addMembers(TagPath basePath, Collection<Member> members) {
        for (Member m : members) {
            TagPath p = BasicTagPath.append(basePath, m.getQualifiedName());
            // The copy keeps the UID, so re-adding members under another base path replaces
            // entries with the same UID instead of adding new ones.
            Member newMem = new DefaultMember(p, m.getObject(), m.getDefiningType(), m.getUID(), m.getFolderUID());
            addMember(newMem);
        }
    }

    /**
     * Add a member to this definition.
     *
     * @param member The member to add.
     */
    protected void addMember(Member member) {
        members.put(member.getUID(), member);
    }

    /**
     * Remove the member with the given unique ID.
     *
     * @param memberUid The unique member ID.
     */
    public void removeMember(String memberUid) {
        // A blank UID is ignored, so the root member can never be removed.
        if (!StringUtils.isBlank(memberUid))
            members.remove(memberUid);
    }

    protected boolean isMemberInherited(Member m) {
        // If it's an instance, then no members are local, all are inherited
        if (getType() == TagType.UDT_INST) return true;

        TagPath targetType = this.getFullyQualifiedType();
        TagPath memType = m.getDefiningType();
        // A member with no defining type, or one defined by this type itself, counts as local.
        return !(memType == null || TypeUtilities.equals(memType, targetType));
    }

    /**
     * This method checks the tag's attributes for a UDT parent type.
     * Will return null if none is found.
     *
     * @param tag The tag to check.
     * @return The parent type's path, or null.
     */
    public static TagPath getTypePathFor(Tag tag) {
        String parent = (String) tag.getAttribute(TagProp.UDTParentType).getValue();
        return StringUtils.isBlank(parent) ? null : TagPathParser.parseSafe(parent);
    }

    public static ComplexTagDefinition createTypeFrom(List<? extends TagNode> tags) {
        // The default name is replaced below when the selection is one folder.
        ComplexTagDefinition ret = new ComplexTagDefinition(BundleUtil.get().getStringLenient("sqltags.NewDataType.DefaultName"), TagType.UDT_DEF);

        // If only one item was found, and it's a folder, use it's name and import
        // the children as members.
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

        // Folders and non-definition nodes are copied into a new TagDefinition so the member does
        // not share the source object.
        TagDefinition toAdd = ((node instanceof TagDefinition && node.getType() != TagType.Folder) ? (TagDefinition) node : new TagDefinition(node, false));
        newPath = BasicTagPath.append(curPath, toAdd.getName());
        // Index 0 is always the base member, because addMember adds it before any nested members.
        Member newMem = addMember(parentId, newPath, toAdd).get(0);
        newParentId = newMem.getUID();

        // Collect any outstanding overrides from UDT instances and merge them w/ this member
        if (toAdd.getType() == TagType.UDT_INST) {
            // Instance overrides are moved onto this type, keyed by the new member's UID plus "."
            // plus the old key, to match the compound UIDs of nested members; the instance's own
            // copy is then cleared.
            OverrideMap overrides = (OverrideMap) toAdd.getAttribute(TagProp.PropertyOverrides).getValue(), parentOverrides = getPropertyOverrides();
            toAdd.setAttribute(TagProp.PropertyOverrides, null);
            if (overrides != null) for (Map.Entry<String, PropertySet> e : overrides.entrySet())
                parentOverrides.put(newParentId + "." + e.getKey(), e.getValue());
        }

        // Recursion follows the source node, and children of a folder take the new member as their
        // parent.
        if (node.getType() == TagType.Folder)
            for (TagNode n : node.getChildren())
                addTagMembersDeep(n, newParentId, newPath);
    }
}
