/*
 * Records pending changes to a tag's members: members to add keyed by UID, a diff per modified
 * member, removed member UIDs, and an override property set per member. getMemberDiff and
 * getOverrides create empty entries on demand so callers can write into them. compactChanges later
 * prunes entries that ended up empty, and hasChanges runs it first, so that check mutates the
 * maps.
 */
package com.garvozo.ignition.common.sqltags.udt;

import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScriptsDiff;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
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

	/**
	 * Add these members
	 */
	private Map<String, Member> newMembers = new HashMap<String, Member>();

	/**
	 * Merge these diffs with existing members
	 */
	private Map<String, TagDiff> modifiedMembers = new HashMap<String, TagDiff>();

	/**
	 * Remove these members
	 */
	private Set<String> removedMembers = new HashSet<String>();

	/**
	 * Modify these overrides
	 */
	private OverrideMap modifiedOverrides = new OverrideMap();

	public ComplexTagDiff() {
		super();
	}

	public ComplexTagDiff(String name, TagType type) {
		super(name, type);
	}

	@Override
	public void compactChanges() {
		super.compactChanges();
		for (Iterator<Map.Entry<String, TagDiff>> itr = modifiedMembers.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<String, TagDiff> e = itr.next();
			if (!e.getValue().hasChanges()) {
				itr.remove();
			}
		}
		for (Iterator<Map.Entry<String, PropertySet>> itrOV = getModifiedOverrides().entrySet().iterator(); itrOV
				.hasNext();) {
			Map.Entry<String, PropertySet> e = itrOV.next();

			// Every override value must be a PropertySetDiff, as getOverrides creates; any other
			// PropertySet here throws ClassCastException.
			PropertySetDiff psd = (PropertySetDiff) e.getValue();
			if (psd.isModified(TagAttribute.AlarmConfiguration)) {
				AlarmConfigurationDiff acd = (AlarmConfigurationDiff) psd.get(TagAttribute.AlarmConfiguration);
				if (!acd.hasChanges()) {
					psd.revert(TagAttribute.AlarmConfiguration);
				}
			}

			if (psd.isModified(TagProp.EventScripts)) {
				TagEventScriptsDiff esd = (TagEventScriptsDiff) psd.get(TagProp.EventScripts);
				if (!esd.hasChanges()) {
					psd.revert(TagProp.EventScripts);
				}
			}

			if (!psd.hasChanges()) {
				itrOV.remove();
			}
		}
	}

	@Override
	public boolean hasChanges() {
		compactChanges();

		// Because compaction runs first, a member diff fetched through getMemberDiff but never
		// written to does not count as a change.
		return !modifiedMembers.isEmpty() || !removedMembers.isEmpty() || !newMembers.isEmpty()
				|| !getModifiedOverrides().isEmpty() || super.hasChanges();
	}

	public MutableTag getMemberDiff(String memberUid) {
		// A blank UID addresses this tag itself, so its own diff is returned.
		if (StringUtils.isBlank(memberUid)) {
			return this;
		}
		// Removal takes precedence: a removed member yields null, so callers must check before
		// writing.
		if (removedMembers.contains(memberUid)) {
			return null;
		} else if (newMembers.containsKey(memberUid)) {
			// An added member is edited directly through its stored object, which must be a
			// MutableTag.
			return (MutableTag) newMembers.get(memberUid).getObject();
		}
		TagDiff ret = modifiedMembers.get(memberUid);
		// The first request for an untouched member stores an empty TagDiff; calling
		// getMemberDiff("m1") twice returns the same instance.
		if (ret == null) {
			ret = new TagDiff();
			modifiedMembers.put(memberUid, ret);
		}
		return ret;
	}

	public void modifyMember(String memberUid, TagDiff diff) {
		modifiedMembers.put(memberUid, diff);
	}

	public void removeMember(String memberUid) {
		// For a member only added in this diff, removal just cancels the addition; otherwise its
		// pending edits are discarded and the UID is marked removed.
		if (newMembers.remove(memberUid) == null) {
			// If it wasn't in newMembers, we need to remove it from the map of modified members
			modifiedMembers.remove(memberUid);
			removedMembers.add(memberUid);
		}
		// Don't need to do anything - it was in newMembers, we just removed it from there
	}

	public Map<String, Member> getNewMembers() {
		return newMembers;
	}

	public boolean isRemoved(String memberUid) {
		return removedMembers.contains(memberUid);
	}

	public PropertySet getOverrides(String memberUid) {
		// A missing entry is created as an empty PropertySetDiff and stored, and compactChanges
		// removes it again if nothing is set.
		PropertySetDiff ret = (PropertySetDiff) getModifiedOverrides().get(memberUid);
		if (ret == null) {
			ret = new PropertySetDiff();
			getModifiedOverrides().put(memberUid, ret);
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

	@Override
	public String toString() {
		return String.format("%s[new members=%s, modified members=%s, removed members=%s, modified overrides=%s] Super %s",
				getClass().getSimpleName(), newMembers, modifiedMembers, removedMembers, modifiedOverrides,
				super.toString());
	}

}
