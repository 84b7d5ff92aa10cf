/*
 * A concrete member that also records the type path defining it, and builds the flattened members
 * of nested complex tags.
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
		// With no UID given, the tag's UDTMemberUID attribute is used, falling back to a random
		// UUID when that is blank.
		if (uid == null) {
			uid = (String)target.getAttribute(TagProp.UDTMemberUID).getValue();
			if (StringUtils.isBlank(uid)) {
				uid = UUID.randomUUID().toString();
			}
			setUID(uid);
		}
	}

	public DefaultMember(Member copy){
		super(copy.getQualifiedName(), copy.getObject(), copy.getUID(), copy.getFolderUID());
	}

	public static Member compositeMember(Member definingMember, Member subMember) {
		// Joins the two names and the two UIDs with a dot. For example, defining member a at Pump
		// and sub-member b at Speed give a.b at Pump/Speed. A blank defining UID keeps the
		// sub-member's UID, and the defining type and folder UID come from the sub-member.
		TagPath newQName = BasicTagPath.append(definingMember.getQualifiedName(), subMember.getQualifiedName());
		String newUID = StringUtils.isBlank(definingMember.getUID()) ?
				subMember.getUID() :
				definingMember.getUID() + '.' + subMember.getUID();

		return new DefaultMember(newQName, subMember.getObject(), subMember.getDefiningType(),
				newUID, subMember.getFolderUID());
	}
	@Override
	public TagPath getDefiningType() {
		return definingType;
	}

	public int compareTo(Member o) {
		// A null member sorts after this one.
		if (o == null)
			return -1;
		return getQualifiedName().compareTo(o.getQualifiedName());
	}

	@Override
	public String toString() {
		return String.format("Member[%s/%s]", getQualifiedName(), getUID());
	}

}
