/*
 * Records changes to a complex tag in separate collections: added members by UID with their full
 * member, modified members as one TagDiff per UID, removed UIDs, and per-member override diffs.
 * These sit on top of the attribute changes tracked by TagDiff. getMemberDiff, getOverrides and
 * getAttribute create empty diffs on demand, so hasChanges first calls compactChanges to drop any
 * that stayed empty.
 */
package com.garvozo.ignition.common.sqltags.udt;

import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ComplexTagDiff extends TagDiff implements TagNode {
	boolean isInstance;

	private Map<String, Member> newMembers = new HashMap<String, Member>();
	private Map<String, TagDiff> modifiedMembers = new HashMap<String, TagDiff>();
	private Set<String> removedMembers = new HashSet<String>();
	private OverrideMap modifiedOverrides = new OverrideMap();

	public ComplexTagDiff() {
	}

	public ComplexTagDiff(TagType type, String name) {
		super(type, name);
	}

	/**
	 * Prunes in place: member diffs without changes, override diffs left empty, and
	 * extended-property or alarm attribute diffs without changes. Every override value is cast to
	 * PropertySetDiff.
	 */
	public void compactChanges() {
		for (Iterator<Map.Entry<String, TagDiff>> itr = modifiedMembers.entrySet().iterator(); itr.hasNext(); ) {
			Map.Entry<String,TagDiff> e = itr.next();
			if (!e.getValue().hasChanges()) {
				itr.remove();
			}
		}

		for (Iterator<Map.Entry<String, PropertySet>> itrOV = getModifiedOverrides().entrySet().iterator(); itrOV.hasNext(); ) {
			Map.Entry<String, PropertySet> e = itrOV.next();
			PropertySetDiff psd = (PropertySetDiff)e.getValue();
			// An alarm configuration marked modified but without real changes is unmarked first,
			// so its property set can then count as unchanged.
			if (psd.isModified(TagAttribute.AlarmConfiguration) &&
					!((AlarmConfigurationDiff)psd.get(TagAttribute.AlarmConfiguration)).hasChanges()) {
				psd.unmodify(TagAttribute.AlarmConfiguration);
			}
			if (!psd.hasChanges()) {
				itrOV.remove();
			}
		}

		if (attributes.containsKey(TagProp.ExtendedProperties) &&
				!((PropertySetDiff)attributes.get(TagProp.ExtendedProperties)).hasChanges()) {
			attributes.remove(TagProp.ExtendedProperties);
		}

		if (attributes.containsKey(TagAttribute.AlarmConfiguration) &&
				!((AlarmConfigurationDiff)attributes.get(TagAttribute.AlarmConfiguration)).hasChanges()) {
			attributes.remove(TagAttribute.AlarmConfiguration);
		}
	}

	@Override
	public boolean hasChanges() {
		// Checking for changes also mutates the diff, because it compacts it first.
		compactChanges();
		return modifiedMembers.size() > 0 || removedMembers.size() > 0 ||
				newMembers.size() > 0 || getModifiedOverrides().size() > 0 ||
				super.hasChanges();
	}

	public MutableTag getMemberDiff(String memberUID) {
		// Returns the object to edit for a member. That is this diff for a blank UID, null for a
		// removed member, or the added member's own tag. Otherwise it is a TagDiff created and
		// stored on first request.
		if (StringUtils.isBlank(memberUID)) {
			return this;
		}
		if (removedMembers.contains(memberUID)) {
			return null;
		} else if (newMembers.containsKey(memberUID)) {
			return (MutableTag)newMembers.get(memberUID).getObject();
		} else {
			TagDiff ret = modifiedMembers.get(memberUID);
			if (ret == null) {
				ret = new TagDiff();
				modifiedMembers.put(memberUID, ret);
			}
			return ret;
		}
	}

	public void modifyMember(String memberUID, TagDiff diff) {
		modifiedMembers.put(memberUID, diff);
	}

	/**
	 * Removes the member from this diff. In the case of a modification, that is removed and a removal
	 * is tracked instead. Add then remove simply removes the addition.
	 */
	public void removeMember(String memberUID) {
		if (newMembers.remove(memberUID) == null) {
			modifiedMembers.remove(memberUID);
			removedMembers.add(memberUID);
		}
	}

	public Map<String, Member> getNewMembers() {
		return newMembers;
	}

	public boolean isRemoved(String memberUID) {
		return removedMembers.contains(memberUID);
	}

	public PropertySet getOverrides(String memberUID) {
		// Entries are expected to be PropertySetDiff instances; a missing one is created and
		// stored so callers can record changes into it.
		PropertySetDiff ret = (PropertySetDiff)getModifiedOverrides().get(memberUID);
		if (ret == null) {
			ret = new PropertySetDiff();
			getModifiedOverrides().put(memberUID, ret);
		}
		return ret;
	}

	@Override
	public TagValue getAttribute(TagProp prop) {
		TagValue ret = super.getAttribute(prop);
		// An absent extended-properties value is replaced by an empty PropertySetDiff stored on
		// this diff. Callers always get a diff to edit, and compactChanges removes it if it stays
		// empty.
		if (prop == TagProp.ExtendedProperties && ret.getValue() == null) {
			ret = new BasicTagValue(new PropertySetDiff());
			super.setAttribute(prop, ret);
		}
		return ret;
	}

	public void addMember(Member newMember) {
		newMembers.put(newMember.getUID(), newMember);
	}

	public OverrideMap getModifiedOverrides() {
		return modifiedOverrides;
	}

	public Map<String, TagDiff> getModifiedMembers() {
		return modifiedMembers;
	}

	public Set<String> getRemovedMembers() {
		return removedMembers;
	}

	@Override
	public List<? extends TagNode> getChildren() {
		return null;
	}
}
