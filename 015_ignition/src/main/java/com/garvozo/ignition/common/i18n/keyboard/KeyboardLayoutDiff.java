package com.garvozo.ignition.common.i18n.keyboard;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Changes to the keyboard layouts, sent from the Designer to the gateway: layouts added, layouts updated (by id)
 * and the ids of layouts removed.
 */
public class KeyboardLayoutDiff {

    /**
     * Lists are held as unmodifiable copies, so the getters can hand them out and later changes to
     * the caller's lists don't leak in; copyOf also rejects null collections and null elements.
     */
    private final List<KeyboardLayout> addedLayouts;
    private final Map<UUID, KeyboardLayout> updatedLayouts;
    private final Set<UUID> removedLayouts;

    public KeyboardLayoutDiff(List<KeyboardLayout> addedLayouts, Map<UUID, KeyboardLayout> updatedLayouts,
                              Set<UUID> removedLayouts) {
        this.addedLayouts = List.copyOf(addedLayouts);
        this.updatedLayouts = Map.copyOf(updatedLayouts);
        this.removedLayouts = Set.copyOf(removedLayouts);
    }

    public List<KeyboardLayout> getAddedLayouts() {
        return addedLayouts;
    }

    /**
     * @return the updated layouts by id; a layout's name may have changed
     */
    public Map<UUID, KeyboardLayout> getUpdatedLayouts() {
        return updatedLayouts;
    }

    public Set<UUID> getRemovedLayouts() {
        return removedLayouts;
    }

    @Override
    public String toString() {
        // Only the updated layouts are printed, not their ids.
        return "KeyboardLayoutDiff[added=" + addedLayouts + ", updated=" + updatedLayouts.values()
            + ", removed=" + removedLayouts + "]";
    }
}
