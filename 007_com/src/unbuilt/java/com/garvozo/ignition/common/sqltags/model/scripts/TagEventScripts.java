/*
 * Contract for event scripts that can be layered, with each event id mapped to code and an enabled
 * flag. The default methods wrap an instance around a parent, pull out the entries that belong to
 * this layer, and merge another set into this one.
 */
package com.garvozo.ignition.common.sqltags.model.scripts;

import com.garvozo.ignition.common.config.Countable;
import com.garvozo.ignition.common.config.Extendable;
import com.garvozo.ignition.common.config.Mergable;

import java.io.Serializable;
import java.util.Set;

public interface TagEventScripts extends Serializable, Countable,
        Mergable<TagEventScripts>, Extendable<TagEventScripts> {

    public String get(String eventId);

    public void set(String eventId, String code);

    public boolean contains(String eventId);

    public void remove(String eventId);

    public boolean isOverridden(String eventId);

    public boolean isInherited(String eventId);

    public Set<String> getDefinedEvents();

    public boolean isEventEnabled(String eventId);

    public void setEventEnabled(String eventId, boolean enabled);

    default public TagEventScripts newExtension() {
        return new ExtendedTagEventScripts(new BasicTagEventScripts(), this);
    }

    default public TagEventScripts extend(TagEventScripts parent) {
        return parent == null ? this : new ExtendedTagEventScripts(this, parent);
    }

    /**
     * Keeps events that are local or overridden here, and skips those that are only inherited.
     */
    default public TagEventScripts getExtension() {
        BasicTagEventScripts ret = new BasicTagEventScripts();
        for (String e : getDefinedEvents()) {
            if (!isInherited(e) || isOverridden(e)) {
                ret.set(e, get(e));
                ret.setEventEnabled(e, isEventEnabled(e));
            }
        }
        return ret;
    }

    /**
     * With localOnly, events the other side only inherits are skipped. set runs before
     * setEventEnabled because set may reset the flag. A diff's removed ids are applied after all
     * the sets.
     */
    default public void merge(TagEventScripts other, boolean localOnly) {
        for (String eId : other.getDefinedEvents()) {
            if (localOnly && !other.isOverridden(eId) && other.isInherited(eId)) {
                continue;
            }
            set(eId, other.get(eId));
            setEventEnabled(eId, other.isEventEnabled(eId));
        }

        if (other instanceof TagEventScriptsDiff) {
            for (String id : ((TagEventScriptsDiff) other).getRemoved()) {
                remove(id);
            }
        }
    }
}
