/*
 * Holds one member of a complex tag: the wrapped tag, the path of the folder containing it, a UID
 * and the UID of its parent folder member. The qualified name is not stored. It is rebuilt on each
 * call from the parent path plus the wrapped tag's current name, so renaming the tag or calling
 * setObject changes the name reported. Subclasses supply the defining type and may set the UID
 * after construction.
 */
package com.garvozo.ignition.common.sqltags.udt;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;

import java.io.Serializable;

public abstract class AbstractDefaultMember implements Member, Serializable {

	Tag value;

	TagPath baseName;

	String uid;

	String folderUid;

	public AbstractDefaultMember(TagPath fullName, Tag value, String folderUid) {
		this(fullName, value, null, folderUid);
	}

	public AbstractDefaultMember(TagPath fullName, Tag value, String uid, String folderUid) {
		// Only the parent of the given path is kept. For example, a full name of Motor/Speed
		// stores Motor, and Speed is taken back from the tag itself.
		this.baseName = fullName == null ? new BasicTagPath(null) : fullName.getParentPath();
		this.value = value;
		this.uid = uid;
		this.folderUid = folderUid;
	}

	@Override
	public Tag getObject() {
		return value;
	}

	@Override
	public TagPath getQualifiedName() {
		return baseName.getChildPath(value.getName());
	}

	@Override
	public String getUID() {
		return uid;
	}

	protected void setUID(String value) {
		uid = value;
	}

	@Override
	public String getFolderUID() {
		return folderUid;
	}

	public void setObject(Tag object) {
		this.value = object;
	}

	/**
	 * Equality compares qualified name, tag type and data type only; UID and folder UID are
	 * ignored, and hashCode uses the qualified name to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Member))
			return false;
		if (obj==this)
			return true;
		Member m = (Member)obj;
		if (!getQualifiedName().equals(m.getQualifiedName()))
			return false;
		if (getObject().getType() != m.getObject().getType())
			return false;
		if (getObject().getDataType() != m.getObject().getDataType())
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// When no tag is held, the qualified name cannot be built, so only the parent path is
		// hashed.
		return value == null ? baseName.hashCode() : getQualifiedName().hashCode();
	}
}
