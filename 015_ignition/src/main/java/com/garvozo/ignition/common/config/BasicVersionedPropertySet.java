package com.garvozo.ignition.common.config;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link VersionedPropertySet} that reads through to a property set and carries the set of
 * properties that were modified in this version.
 */
public class BasicVersionedPropertySet extends DelegatePropertySet implements VersionedPropertySet {

    private final Set<Property<?>> modified;

    /**
     * A first version of the given set: every property it holds counts as modified.
     */
    public BasicVersionedPropertySet(PropertySet target) {
        // The target's properties are copied now; properties added to the target later do not
        // count as modified.
        this(target, target.getProperties());
    }

    /**
     * @param target the current values
     * @param modified the properties that changed in this version; may be null for none
     */
    public BasicVersionedPropertySet(PropertySet target, Collection<Property<?>> modified) {
        super(target);
        // Null and empty share one immutable empty set; anything else becomes an unmodifiable
        // private copy, so later changes to the caller's collection do not show. Lookups go by
        // Property equality, by name.
        this.modified = modified == null || modified.isEmpty()
            ? Collections.emptySet()
            : Collections.unmodifiableSet(new HashSet<>(modified));
    }

    @Override
    public boolean isModified(Property<?> property) {
        return modified.contains(property);
    }

    @Override
    public Set<Property<?>> getModified() {
        return modified;
    }

    @Override
    public String toString() {
        return String.format("[%s, modified=%s]", getTarget(), modified);
    }
}
