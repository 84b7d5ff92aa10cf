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

/**
 * A diff of a MutableComplexTag.
 */
public class ComplexTagDiff extends TagDiff implements TagNode {
    /**
     * Field used by nothing in this class.
     */
    boolean isInstance;
    private Map<String, Member> newMembers = new HashMap<String, Member>();
    private Map<String, TagDiff> modifiedMembers = new HashMap<String, TagDiff>();
    private Set<String> removedMembers = new HashSet<String>();
    private OverrideMap modifiedOverrides = new OverrideMap();

    public ComplexTagDiff() {
    }

    public ComplexTagDiff(String name, TagType type) {
        super(name, type);
    }

    /**
     * Eliminate any "dead" changes. Modified members that end up with no changes
     * are cleared out, as are override sets that end up with no changes.
     */
    @Override
    public void compactChanges() {
        // Compacting can drop entries, so hasChanges runs it before checking the maps.
        super.compactChanges();

        Iterator<Map.Entry<String, TagDiff>> itr = modifiedMembers.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, TagDiff> e = itr.next();
            if (!e.getValue().hasChanges()) itr.remove();
        }

        Iterator<Map.Entry<String, PropertySet>> itrOV = getModifiedOverrides().entrySet().iterator();
        while (itrOV.hasNext()) {
            Map.Entry<String, PropertySet> e = itrOV.next();
            PropertySetDiff psd = (PropertySetDiff) e.getValue();
            // A nested alarm or script diff can be marked modified while holding no changes; it is
            // reverted first so the override set can be counted as empty and removed.
            if (psd.isModified(TagAttribute.AlarmConfiguration) &&
                    !((AlarmConfigurationDiff) psd.get(TagAttribute.AlarmConfiguration)).hasChanges()) {
                psd.revert(TagAttribute.AlarmConfiguration);
            }

            if (psd.isModified(TagProp.EventScripts) &&
                    !((TagEventScriptsDiff) psd.get(TagProp.EventScripts)).hasChanges()) {
                psd.revert(TagProp.EventScripts);
            }

            if (!psd.hasChanges()) itrOV.remove();
        }
    }

    public boolean hasChanges() {
        // Calling hasChanges therefore changes this diff's state by deleting empty entries.
        compactChanges();
        return modifiedMembers.size() > 0 || removedMembers.size() > 0 || newMembers.size() > 0 ||
                getModifiedOverrides().size() > 0 || super.hasChanges();
    }

    /**
     * Get the set of mutable property changes for the given member.
     * A blank ID returns this diff, a removed member returns {@code null}, and a new member
     * returns its tag. Otherwise, if no member with this ID has been modified, an empty
     * TagDiff is created, registered and returned.
     * <p/>
     * A call to {@code ComplexTagDiff.compactChanges()} will eliminate any member diffs without changes.
     *
     * @param memberUid The member ID to get changes for.
     * @return A mutable set of property changes for the given member.
     */
    public MutableTag getMemberDiff(String memberUid) {
        // The checks run in order: removed, then new, then modified, so a removed member never
        // gets a diff created for it.
        if (StringUtils.isBlank(memberUid))
            return this;
        else if (removedMembers.contains(memberUid))
            return null;
        else if (newMembers.containsKey(memberUid))
            return (MutableTag) newMembers.get(memberUid).getObject();
        else {
            TagDiff ret = modifiedMembers.get(memberUid);
            if (ret == null) {
                // Because reads register empty diffs, compactChanges is what keeps them from being
                // applied.
                ret = new TagDiff();
                modifiedMembers.put(memberUid, ret);
            }
            return ret;
        }
    }

    /**
     * Replace the diff registered for the member with the given ID.
     *
     * @param memberUid The member to modify.
     * @param diff      The new diff.
     */
    public void modifyMember(String memberUid, TagDiff diff) {
        modifiedMembers.put(memberUid, diff);
    }

    /**
     * Mark a member as removed.
     *
     * @param memberUid The unique member ID.
     */
    public void removeMember(String memberUid) {
        // Removing a member that was added in this diff only cancels the addition; it is not
        // recorded as removed.
        if (newMembers.remove(memberUid) == null) {
            modifiedMembers.remove(memberUid);
            removedMembers.add(memberUid);
        }
    }

    /**
     * Get a map of new members, indexed by member ID.
     *
     * @return All known new members.
     */
    public Map<String, Member> getNewMembers() {
        return newMembers;
    }

    /**
     * Test if a member identified by the given ID is has been marked as removed.
     *
     * @param memberUid The unique member ID.
     * @return {@literal true} if this member has been removed.
     */
    public boolean isRemoved(String memberUid) {
        return removedMembers.contains(memberUid);
    }

    /**
     * Get and possibly create a new PropertySetDiff containing any
     * changes relative to the type that should be applied to any
     * instances of this type.
     *
     * @param memberUid The ID of the child member to get overrides for.
     * @return The existing or newly created PropertySetDiff for this member.
     */
    public PropertySet getOverrides(String memberUid) {
        // Entries in this map must be PropertySetDiffs; compactChanges and this method cast them.
        PropertySetDiff ret = (PropertySetDiff) getModifiedOverrides().get(memberUid);

        if (ret == null) {
            ret = new PropertySetDiff();
            getModifiedOverrides().put(memberUid, ret);
        }

        return ret;
    }

    public void addMember(Member newMember) {
        // Adding does not clear an earlier removal of the same UID, so both can be recorded.
        this.newMembers.put(newMember.getUID(), newMember);
    }

    /**
     * Get all modified property overrides.
     *
     * @return All modified override property sets.
     */
    public OverrideMap getModifiedOverrides() {
        return modifiedOverrides;
    }

    /**
     * Get a map of all modified members.
     *
     * @return All modified members.
     */
    public Map<String, TagDiff> getModifiedMembers() {
        return modifiedMembers;
    }

    /**
     * Get a set of all removed member IDs.
     *
     * @return All removed member IDs.
     */
    public Set<String> getRemovedMembers() {
        return removedMembers;
    }

    @Override
    public List<? extends TagNode> getChildren() {
        // A diff has no child nodes.
        return null;
    }

    @Override
    public String toString() {
        return String.format("%s[new members=%s, modified members=%s, removed members=%s, modified overrides=%s] Super %s",
                getClass().getSimpleName(), newMembers.toString(), modifiedMembers.toString(), removedMembers.toString(), modifiedOverrides.toString(), super.toString());
    }
}
