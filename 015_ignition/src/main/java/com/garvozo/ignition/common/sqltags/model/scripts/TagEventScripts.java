/*
 * Declares a collection of script code keyed by event id, where each script can be filtered by
 * VALUE, QUALITY or TIMESTAMP change types. It also supplies default layering methods built on
 * ExtendedTagEventScripts and BasicTagEventScripts.
 */
package com.garvozo.ignition.common.sqltags.model.scripts;

import com.garvozo.ignition.common.config.Countable;
import com.garvozo.ignition.common.config.Extendable;
import com.garvozo.ignition.common.config.Mergable;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * A collection of tag event scripts, keyed by event id.
 */
public interface TagEventScripts extends Serializable, Countable, Mergable<TagEventScripts>,
    Extendable<TagEventScripts> {

    enum ChangeType {
        VALUE, QUALITY, TIMESTAMP
    }

    String get(String eventId);

    EnumSet<ChangeType> getChangeTypes(String eventId);

    boolean supportsChangeTypes(String eventId);

    void set(String eventId, String code);

    void set(String eventId, String code, EnumSet<ChangeType> changeTypes);

    boolean contains(String eventId);

    void remove(String eventId);

    boolean isOverridden(String eventId);

    boolean isInherited(String eventId);

    Set<String> getDefinedEvents();

    boolean isEventEnabled(String eventId);

    void setEventEnabled(String eventId, boolean enabled);

    @Override
    default TagEventScripts newExtension() {
        // This collection becomes the parent under a new, empty local layer.
        return new ExtendedTagEventScripts(new BasicTagEventScripts(), this);
    }

    @Override
    default TagEventScripts extend(TagEventScripts parent) {
        // Here this collection is the local layer and the argument is the parent.
        return parent == null ? this : new ExtendedTagEventScripts(this, parent);
    }

    @Override
    default TagEventScripts getExtension() {
        BasicTagEventScripts ret = new BasicTagEventScripts();
        for (String e : getDefinedEvents()) {
            // Skips ids that come only from a parent, so the result holds just what this layer
            // adds or overrides.
            if (isInherited(e) && !isOverridden(e))
                continue;
            else {
                ret.set(e, get(e), getChangeTypes(e));
                // The set overload with change types takes no enabled flag, so the flag is copied
                // in a second step.
                ret.setEventEnabled(e, isEventEnabled(e));
            }
        }
        return ret;
    }

    @Override
    default void merge(TagEventScripts other, boolean localOnly) {
        for (String eId : other.getDefinedEvents()) {
            // With localOnly, ids that the other collection merely inherits are not copied.
            if (localOnly && !other.isOverridden(eId) && other.isInherited(eId))
                continue;
            else {
                set(eId, other.get(eId), other.getChangeTypes(eId));
                setEventEnabled(eId, other.isEventEnabled(eId));
            }
        }
        // Removals run after all the sets, so an id that is both defined and listed as removed
        // ends up absent.
        if(other instanceof TagEventScriptsDiff) {
            for (String id : ((TagEventScriptsDiff) other).getRemoved()) {
                remove(id);
            }
        }
    }

}
