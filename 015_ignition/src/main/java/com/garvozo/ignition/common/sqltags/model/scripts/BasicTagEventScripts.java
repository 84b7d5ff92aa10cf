/*
 * Holds tag event scripts in two maps keyed by event id. One map holds plain Script entries; the
 * other holds ChangeTypeScript entries for events whose descriptor, found through
 * CommonTagScripts, supports change types. Reads look in the change-type map first, so if an id
 * sits in both maps that entry decides get and isEventEnabled, while remove and setEventEnabled
 * act on both maps. The copy constructor rebuilds from any TagEventScripts, routing each event by
 * supportsChangeTypes. Nothing is inherited here: isInherited always returns false and
 * isOverridden equals contains.
 */
package com.garvozo.ignition.common.sqltags.model.scripts;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BasicTagEventScripts implements TagEventScripts {

    private static final long serialVersionUID = 5696100467529495443L;

    /**
     * Plain scripts keyed by event id; the set overloads that take no change types always store
     * here.
     */
    Map<String, Script> scripts;
    /**
     * Scripts that also carry change types, keyed by event id.
     */
    Map<String, ChangeTypeScript> changeTypeScripts;

    public BasicTagEventScripts() {
        scripts = new HashMap<>(1);
        changeTypeScripts = new HashMap<>(1);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The fields must be filled from the stream before the null check below can see them.
        in.defaultReadObject();

        // if we didn't have this property before, it may be null
        // upon deserialization (even though scripts is never null)
        if (changeTypeScripts == null) {
            changeTypeScripts = new HashMap<>(1);
        }
    }

    public BasicTagEventScripts(TagEventScripts copy) {
        scripts = new HashMap<>(1);
        changeTypeScripts = new HashMap<>(1);
        if (copy != null) {
            for (String e : copy.getDefinedEvents()) {
                if (copy.supportsChangeTypes(e)) {
                    // Here the enabled flag goes to the constructor, while plain scripts set it
                    // afterwards; either way the source's flag is kept.
                    ChangeTypeScript script = new ChangeTypeScript(copy.get(e), copy.getChangeTypes(e), copy.isEventEnabled(e));
                    changeTypeScripts.put(e, script);
                } else {
                    Script script = new Script(copy.get(e));
                    script.setEnabled(copy.isEventEnabled(e));
                    scripts.put(e, script);
                }
            }
        }
    }

    public int getCount() {
        return scripts.size() + changeTypeScripts.size();
    }

    public String get(String eventId) {
        // Returns null when neither map holds the id.
        if (changeTypeScripts.containsKey(eventId))
            return changeTypeScripts.get(eventId).getScript();
        else if (scripts.containsKey(eventId))
            return scripts.get(eventId).getValue();
        return null;
    }

    public EnumSet<ChangeType> getChangeTypes(String eventId) {
        ChangeTypeScript script = changeTypeScripts.get(eventId);
        // Returns the stored set itself when present, and otherwise a new empty set, so the result
        // is never null.
        return script != null ? script.getChangeTypes() : EnumSet.noneOf(ChangeType.class);
    }

    public boolean supportsChangeTypes(String eventId) {
        // The answer depends only on the event id's descriptor, not on what this instance stores,
        // and an id with no descriptor gives false.
        final CommonTagScripts.EventDescriptor descriptor = CommonTagScripts.find(eventId);
        return descriptor != null && descriptor.supportsChangeTypes();
    }

    public void set(String eventId, String code) {
        // Always stores a plain Script, enabled by default, even for ids that support change
        // types.
        scripts.put(eventId, new Script(code));
    }

    public void set(String eventId, String code, EnumSet<ChangeType> changeTypes) {
        // Change types are kept only for supported ids; for any other id they are dropped and a
        // plain Script is stored.
        if (supportsChangeTypes(eventId)) {
            changeTypeScripts.put(eventId, new ChangeTypeScript(code, changeTypes));
        } else {
            scripts.put(eventId, new Script(code));
        }
    }

    public void set(String eventId, String code, boolean enabled) {
        scripts.put(eventId, new Script(code, enabled));
    }

    public void set(String eventId, String code, EnumSet<ChangeType> changeTypes, boolean enabled) {
        if (supportsChangeTypes(eventId)) {
            changeTypeScripts.put(eventId, new ChangeTypeScript(code, changeTypes, enabled));
        } else {
            scripts.put(eventId, new Script(code, enabled));
        }
    }

    @Override
    public boolean contains(String eventId) {
        return scripts.containsKey(eventId) || changeTypeScripts.containsKey(eventId);
    }

    @Override
    public void remove(String eventId) {
        scripts.remove(eventId);
        changeTypeScripts.remove(eventId);
    }

    @Override
    public boolean isOverridden(String eventId) {
        return contains(eventId);
    }

    @Override
    public boolean isInherited(String eventId) {
        // A flat collection has no parent, so nothing is inherited.
        return false;
    }

    public Set<String> getDefinedEvents() {
        // Guava's union is a live, unmodifiable view over both key sets, so it reflects later puts
        // and removes.
        return Sets.union(scripts.keySet(), changeTypeScripts.keySet());
    }

    public boolean isEventEnabled(String eventId) {
        if (changeTypeScripts.containsKey(eventId))
            return changeTypeScripts.get(eventId).isEnabled();
        if (scripts.containsKey(eventId))
            return scripts.get(eventId).isEnabled();
        // Unknown ids report disabled.
        return false;
    }

    public void setEventEnabled(String eventId, boolean enabled) {
        // Only updates entries that already exist, so an id that is not stored stays absent.
        if (changeTypeScripts.containsKey(eventId)) {
            changeTypeScripts.get(eventId).setEnabled(enabled);
        }
        if (scripts.containsKey(eventId)) {
            scripts.get(eventId).setEnabled(enabled);
        }
    }

    @Override
    public String toString() {
        return String.format("TagEventScripts[scripts=%s]", scripts);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TagEventScripts) {
            TagEventScripts other = (TagEventScripts) obj;
            // Any id defined on only one side makes the two collections unequal.
            if (!Sets.symmetricDifference(getDefinedEvents(), other.getDefinedEvents()).isEmpty()) {
                return false;
            }
            for (Map.Entry<String, Script> e : scripts.entrySet()) {
                // Each plain entry must match the other collection's enabled flag and its code as
                // returned by get.
                if (other.isEventEnabled(e.getKey()) == e.getValue().isEnabled() &&
                    other.get(e.getKey()).equals(e.getValue().getValue()))
                    continue;
                else return false;
            }
            for (Map.Entry<String, ChangeTypeScript> e : changeTypeScripts.entrySet()) {
                // Change-type entries must also match the other collection's change-type set.
                if (other.isEventEnabled(e.getKey()) == e.getValue().isEnabled() &&
                    other.get(e.getKey()).equals(e.getValue().getScript()) &&
                    getChangeTypes(e.getKey()).equals(other.getChangeTypes(e.getKey()))) {
                    continue;
                } else return false;
            }
            return true;
        }
        return false;
    }

    protected class Script implements Serializable {
        private static final long serialVersionUID = -6745597747548314229L;

        private String script;
        /**
         * Scripts start enabled unless the two-argument constructor says otherwise.
         */
        private boolean enabled = true;

        public Script() {
        }

        public Script(String script) {
            this.script = script;
        }

        public Script(String script, boolean enabled) {
            this.script = script;
            this.enabled = enabled;
        }

        public String getValue() {
            return script;
        }

        public void setValue(String value) {
            this.script = value;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return String.format("(%s, enabled=%s)", script, enabled);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Script) {
                Script script = (Script) o;
                return enabled == script.enabled && Objects.equal(this.script, script.script);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(script, enabled);
        }
    }

}
