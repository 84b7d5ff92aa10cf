/*
 * Wraps a member tag with its qualified path, UID, folder UID and the type path that declares it.
 * When no UID is passed, the constructor reuses the target tag's UDTMemberUID attribute, or a
 * random UUID if that is blank. compositeMember nests one member beneath another. Members sort by
 * qualified name.
 */
package com.garvozo.ignition.common.sqltags.udt;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class DefaultMember extends AbstractDefaultMember {
    TagPath definingType;

    public DefaultMember(TagPath fullName, Tag target, TagPath definingType, String uid, String folderUid) {
        super(fullName, target, uid, folderUid);
        this.definingType = definingType;
        // The UID is only looked up and set here when the caller passed null; a blank but non-null
        // UID is kept as given.
        if (uid == null) {
            uid = (String) target.getAttribute(TagProp.UDTMemberUID).getValue();
            if (StringUtils.isBlank(uid)) {
                uid = UUID.randomUUID().toString();
            }

            setUID(uid);
        }
    }

    public DefaultMember(Member copy) {
        super(copy.getQualifiedName(), copy.getObject(), copy.getUID(), copy.getFolderUID());
    }

    public static Member compositeMember(Member definingMember, Member subMember) {
        TagPath newQName = BasicTagPath.append(definingMember.getQualifiedName(), subMember.getQualifiedName());
        // UIDs are joined with a dot, so defining UID "a" and sub-member UID "b" give "a.b". A
        // blank defining UID keeps "b" unchanged.
        String newUid = (StringUtils.isBlank(definingMember.getUID()) ? subMember.getUID() : definingMember.getUID() + "." + subMember.getUID());
        return new DefaultMember(newQName, subMember.getObject(), subMember.getDefiningType(), newUid, subMember.getFolderUID());
    }


    @Override
    public TagPath getDefiningType() {
        return definingType;
    }


    public int compareTo(Member o) {
        // A null argument compares as greater, so nulls sort after every member.
        if (o == null) return -1;
        return getQualifiedName().compareTo(o.getQualifiedName());
    }

    public String toString() {
        return String.format("Member[%s/%s]", getQualifiedName(), getUID());
    }
}
