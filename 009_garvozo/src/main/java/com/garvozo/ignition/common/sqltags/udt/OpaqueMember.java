/*
 * Wraps a member so that its tag is seen with a set of property overrides applied, while UID,
 * folder, qualified name and defining type still come from the wrapped member.
 */
package com.garvozo.ignition.common.sqltags.udt;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.udt.ExtendedTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;

import java.io.Serializable;

/**
 * An Opaque Member, which wraps another member and applies any given property overrides to its tag.
 */
public class OpaqueMember implements Member, Serializable {
    Member member;
    Tag overrideConfig;

    /** Creates a new instance of OpaqueMember */
    public OpaqueMember(Member root, PropertySet overrides) {
        this.member = root;
        if (overrides != null && overrides.getCount() > 0) {
            // The override tag is built once, here; with null or empty overrides none is made and
            // getObject returns the wrapped member's tag.
            overrideConfig = new ExtendedTag(root.getObject(), overrides);
        }
    }

    @Override
    public Tag getObject() {
        return overrideConfig == null ? member.getObject() : overrideConfig;
    }

    @Override
    public TagPath getDefiningType() {
        return member.getDefiningType();
    }

    @Override
    public TagPath getQualifiedName() {
        return member.getQualifiedName();
    }

    @Override
    public String getUID() {
        return member.getUID();
    }

    @Override
    public String getFolderUID() {
        return member.getFolderUID();
    }

    /**
     * Members are equal when their qualified name, tag type and data type match.
     */
    @Override
    public boolean equals(Object obj) {
        // Null fails this test, so equals(null) returns false before any name is read.
        if (!(obj instanceof Member)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        Member m = (Member) obj;
        if (!getQualifiedName().equals(m.getQualifiedName())) {
            return false;
        }
        // Type checks go through getObject, so they use the overridden tag when one exists.
        if (getObject().getType() != m.getObject().getType()) {
            return false;
        }
        if (getObject().getDataType() != m.getObject().getDataType()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the qualified name, which equal members always share, so this stays
        // consistent with equals.
        return getQualifiedName().hashCode();
    }
}
