/*
 * Records edits as a BasicTagEventScripts holding changed scripts, plus a set of removed event
 * ids. set(code) clears a removal, and remove deletes the entry and records the id, so these two
 * calls never leave an id both changed and removed. applyTo replays the removals, then the changed
 * scripts with their flags, onto another set.
 */
package com.garvozo.ignition.common.sqltags.model.scripts;

import com.garvozo.ignition.common.config.pattern.EditDiff;

import java.util.HashSet;
import java.util.Set;

public class TagEventScriptsDiff extends BasicTagEventScripts implements EditDiff<TagEventScripts> {

    Set<String> removed = new HashSet<String>();

    @Override
    public void set(String eventId, String code) {
        super.set(eventId, code);
        removed.remove(eventId);
    }

    @Override
    public void remove(String eventId) {
        super.remove(eventId);
        removed.add(eventId);
    }

    public boolean isRemoved(String eventId) {
        return removed.contains(eventId);
    }

    public Set<String> getRemoved() {
        return removed;
    }

    public boolean hasChanges() {
        return removed.size() > 0 || scripts.size() > 0;
    }

    @Override
    public String toString() {
        return String.format("TagEventScriptsDiff[modified=%s, removed=%s]", scripts.toString(), removed.toString());
    }

    /**
     * For example, removed {b} with a changed entry c makes the target drop b, then take c's code
     * and flag.
     */
    public void applyTo(TagEventScripts scripts) {
        for (String e : removed) {
            scripts.remove(e);
        }

        for (String s : getDefinedEvents()) {
            scripts.set(s, get(s));
            scripts.setEventEnabled(s, isEventEnabled(s));
        }
    }
}
