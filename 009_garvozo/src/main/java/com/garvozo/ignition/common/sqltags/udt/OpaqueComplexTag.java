/*
 * Presents a complex tag whose members combine the local tag's own members with those of the type
 * definition named by its UDTParentType attribute. The parent definition is looked up through the
 * TypeManager and cached. Each member query first calls updateParent, so a change to that
 * attribute is picked up on the next query rather than when it happens. Member lookups consult
 * both tags, while every other accessor delegates only to the local tag.
 */
package com.garvozo.ignition.common.sqltags.udt;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.TypeManager;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An opaque version of a ComplexTag that combines the members of the local tag with those of its parent type.
 */
public class OpaqueComplexTag implements ComplexTag {
    ComplexTag localTag;
    /**
     * Resolved parent definition; null when the parent name does not parse.
     */
    ComplexTag parent;
    TypeManager manager;

    /**
     * Parent type name last resolved, compared case-insensitively so the lookup is repeated only
     * when the name changes.
     */
    String lastParent = null;

    /** Creates a new instance of OpaqueComplexTag */
    public OpaqueComplexTag(ComplexTag local, TypeManager manager) {
        this.manager = manager;
        localTag = local;
        updateParent();
    }

    protected void updateParent() {
        // Expects the attribute value to be a String or null; any other value type fails here with
        // a ClassCastException.
        String parent = (String) localTag.getAttribute(TagProp.UDTParentType).getValue();
        if (!TypeUtilities.equalsIgnoreCase(lastParent, parent)) {
            // The name is recorded even when it cannot be resolved, so an unparsable name is not
            // retried until the attribute changes.
            lastParent = parent;
            TagPath parentPath = TagPathParser.parseSafe(parent);
            this.parent = parentPath == null ? null : manager.getTypeDefinition(parentPath);
        }

    }

    @Override
    public Collection<Member> getMembers(boolean opaque) {
        updateParent();
        // A HashSet drops duplicates by Member.equals. Parent members are added first, so a local
        // member equal to an inherited one is not stored and the parent's instance is kept. The
        // order of the result is unspecified.
        Set<Member> members = new HashSet<>();
        Collection<Member> temp;

        if (parent != null) {
            temp = parent.getMembers(opaque);
            if (temp != null) {
                members.addAll(temp);
            }
        }
        temp = localTag.getMembers(opaque);
        if (temp != null) {
            members.addAll(temp);
        }
        return members;
    }

    @Override
    public Member getMember(String memberUID) {
        updateParent();
        // Unlike getMembers, lookup by UID gives the local tag precedence and falls back to the
        // parent only when the local tag has no such member.
        Member m = localTag.getMember(memberUID);
        if (m == null) {
            if (parent != null) {
                m = parent.getMember(memberUID);
            }
        }
        return m;
    }

    //  ================= Pass Through Methods ===============
    @Override
    public String getName() {
        return localTag.getName();
    }

    @Override
    public TagPath getFullyQualifiedType() {
        return localTag.getFullyQualifiedType();
    }

    @Override
    public TagType getType() {
        return localTag.getType();
    }

    @Override
    public DataType getDataType() {
        return localTag.getDataType();
    }

    @Override
    public boolean isEnabled() {
        return localTag.isEnabled();
    }

    @Override
    public QualifiedValue getCurrentValue() {
        return localTag.getCurrentValue();
    }

    @Override
    public boolean isTypeDef() {
        return localTag.isTypeDef();
    }

    /**
     * Overrides and attributes come only from the local tag; nothing from the parent definition is
     * merged in.
     */
    @Override
    public PropertySet getOverrides(String memberUID) {
        return localTag.getOverrides(memberUID);
    }

    @Override
    public AccessRightsType getAccessRights() {
        return localTag.getAccessRights();
    }

    @Override
    public TagPermissionsModel getPermissionModel() {
        return localTag.getPermissionModel();
    }

    @Override
    public AlarmConfiguration getAlarmStates() {
        return localTag.getAlarmStates();
    }

    @Override
    public TagEventScripts getEventScripts() {
        return localTag.getEventScripts();
    }

    @Override
    public QualifiedValue getAttribute(Property<?> prop) {
        return localTag.getAttribute(prop);
    }

    @Override
    public int compareTo(Tag o) {
        return localTag.compareTo(o);
    }
}
