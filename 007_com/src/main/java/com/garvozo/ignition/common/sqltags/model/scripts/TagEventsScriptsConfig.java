/*
 * Shows a base set of tag event scripts with a pending edit laid over it, and answers every read
 * as if the edit were already applied. Writes, removals and flag changes go only to the edit, a
 * TagEventScriptsDiff, so the base is left as it was. Reads check the edit's removed ids first,
 * then the edit's own entries, then the base. getModel and getDiff hand the two layers out
 * separately.
 */
package com.garvozo.ignition.common.sqltags.model.scripts;

import com.garvozo.ignition.common.config.pattern.EditConfiguration;
import com.garvozo.ignition.common.config.pattern.EditDiff;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class TagEventsScriptsConfig implements TagEventScripts,
        EditConfiguration<TagEventScripts> {

    TagEventScripts model;
    TagEventScriptsDiff edit;

    /**
     * Null arguments become empty layers, so no method below needs a null check on model or edit.
     */
    public TagEventsScriptsConfig(TagEventScripts model, TagEventScriptsDiff diff) {
        this.model = model == null ? new BasicTagEventScripts() : model;
        this.edit = diff == null ? new TagEventScriptsDiff() : diff;
    }

    public TagEventScripts getEdit() {
        return edit;
    }

    public String get(String eventId) {
        if (isRemoved(eventId)) {
            return null;
        }
        return edit.contains(eventId) ? edit.get(eventId) : model.get(eventId);
    }

    public void set(String eventId, String code) {
        edit.set(eventId, code);
    }

    public EnumSet<ChangeType> getChangeTypes(String eventId) {
        // A removed event has no change types, like it has no code.
        if (isRemoved(eventId)) {
            return EnumSet.noneOf(ChangeType.class);
        }
        return edit.contains(eventId) ? edit.getChangeTypes(eventId) : model.getChangeTypes(eventId);
    }

    public boolean supportsChangeTypes(String eventId) {
        return edit.supportsChangeTypes(eventId) || model.supportsChangeTypes(eventId);
    }

    public void set(String eventId, String code, EnumSet<ChangeType> changeTypes) {
        edit.set(eventId, code, changeTypes);
    }

    /**
     * Base events minus removed ids plus edited ids. For example, base {a,b} with an edit holding
     * c and removed {b} gives {a,c}.
     */
    public Set<String> getDefinedEvents() {
        Set<String> ret = new HashSet<String>();
        Set<String> t = model.getDefinedEvents();

        // When both layers are the same object, the base set is returned as is, with no removal
        // filter.
        if (model == edit) {
            return t;
        }
        if (t.size() > 0) {
            ret.addAll(t);
        }
        ret.removeAll(getRemoved());
        t = edit.getDefinedEvents();
        if (t.size() > 0) {
            ret.addAll(t);
        }

        return ret;
    }

    public int getCount() {
        return getDefinedEvents().size();
    }

    public boolean contains(String eventId) {
        return isRemoved(eventId) ? false : edit.contains(eventId) || model.contains(eventId);
    }

    public void remove(String eventId) {
        edit.remove(eventId);
    }

    /**
     * Overridden if the base says so or the edit holds an entry, but never for a removed id.
     */
    public boolean isOverridden(String eventId) {
        return isRemoved(eventId) ? false : model.isOverridden(eventId) || edit.contains(eventId);
    }

    public boolean isInherited(String eventId) {
        return model.isInherited(eventId);
    }

    protected boolean isRemoved(String eventId) {
        return (edit instanceof TagEventScriptsDiff) ? edit.isRemoved(eventId) : false;
    }

    protected Set<String> getRemoved() {
        if (edit instanceof TagEventScriptsDiff) {
            return edit.getRemoved();
        }
        return Collections.emptySet();
    }

    public boolean isEventEnabled(String eventId) {
        return edit.contains(eventId) ? edit.isEventEnabled(eventId) : model.isEventEnabled(eventId);
    }

    /**
     * The diff ignores flag changes for ids it lacks. So a base-only event is first copied into
     * the edit with its code and change types, and the flag then lands in the edit.
     */
    public void setEventEnabled(String eventId, boolean enabled) {
        if (!edit.contains(eventId) && model.contains(eventId)) {
            edit.set(eventId, model.get(eventId), model.getChangeTypes(eventId));
        }
        edit.setEventEnabled(eventId, enabled);
    }

    public TagEventScripts getModel() {
        return model;
    }

    public EditDiff<TagEventScripts> getDiff() {
        return edit;
    }
}
