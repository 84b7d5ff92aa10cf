package com.garvozo.ignition.common.sqltags.model.scripts;

import com.garvozo.ignition.common.config.pattern.EditDiff;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * TagEventScriptsDiff tracks changes to a TagEventScripts instance via a diff to a backing store. This means that the
 * {@link TagEventScriptsDiff#getRemoved()} is not bound to any base instance. For more discussion about these classes
 * see the documentation for {@link com.garvozo.ignition.common.config.pattern.EditDiff}.
 */
public class TagEventScriptsDiff extends BasicTagEventScripts implements EditDiff<TagEventScripts> {
    /**
     * Ids removed from this diff; set() takes an id back out, so an id is never both removed and
     * defined here.
     */
    Set<String> removed = new HashSet<>();

    @Override
    public void set(String eventId, String code) {
        super.set(eventId, code);
        removed.remove(eventId);
    }

    @Override
    public void set(String eventId, String code, EnumSet<ChangeType> changeTypes) {
        super.set(eventId, code, changeTypes);
        removed.remove(eventId);
    }

    @Override
    public void remove(String eventId) {
        super.remove(eventId);
        removed.add(eventId);
    }

    /**
     * Returns true if a script with ID <i>eventId</i> has previously been removed.
     */
    public boolean isRemoved(String eventId) {
        return removed.contains(eventId);
    }

    /**
     * Returns a set of event ids of which have been removed.
     */
    public Set<String> getRemoved() {
        // The live set is returned, so changes made through it alter what applyTo() deletes.
        return removed;
    }

    @Override
    public boolean hasChanges() {
        // An empty diff still counts as changed when it only carries removals.
        return !removed.isEmpty() || !scripts.isEmpty();
    }

    @Override
    public String toString() {
        return String.format("TagEventScriptsDiff[modified=%s, removed=%s]", scripts, removed);
    }

    public void applyTo(TagEventScripts scripts) {
        // apply deletes before changes (must be mutually exclusive anyway)
        for (String e : removed) {
            scripts.remove(e);
        }
        for (String s : getDefinedEvents()) {
            // The enabled flag is copied separately, so each defined event overwrites both code
            // and enabled state on the target.
            scripts.set(s, get(s));
            scripts.setEventEnabled(s, isEventEnabled(s));
        }
    }
}
