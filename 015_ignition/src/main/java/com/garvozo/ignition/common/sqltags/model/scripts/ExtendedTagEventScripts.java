/*
 * Layers a local TagEventScripts over a parent. For ids the local layer contains, get,
 * getChangeTypes and isEventEnabled answer from it, and other ids fall back to the parent. Every
 * write and removal goes to the local layer, so the parent is never changed. Null arguments become
 * empty BasicTagEventScripts, so neither layer is ever null. An id counts as inherited when the
 * parent defines it, and as overridden when it is also inherited and the local layer overrides it.
 */
package com.garvozo.ignition.common.sqltags.model.scripts;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A composite / inheriting / extending tag event scripts implementation.
 */
public class ExtendedTagEventScripts implements TagEventScripts {

    private final TagEventScripts parent;
    private final TagEventScripts local;

    public ExtendedTagEventScripts(TagEventScripts local, TagEventScripts parent) {
        this.parent = parent == null ? new BasicTagEventScripts() : parent;
        this.local = local == null ? new BasicTagEventScripts() : local;
    }

    /**
     * Merges two sets of tag event scripts, such that scripts with the same id
     * defined in the {@code extension} override those in the {@code parent}.
     */
    public static TagEventScripts extend(TagEventScripts parent, TagEventScripts extension) {
        // The arguments are swapped into constructor order, and a null parent returns the
        // extension unchanged, even when that extension is null.
        if (parent == null) {
            return extension;
        } else {
            return new ExtendedTagEventScripts(extension, parent);
        }
    }

    public TagEventScripts getLocal() {
        return local;
    }

    @Override
    public String get(String eventId) {
        return local.contains(eventId) ? local.get(eventId) : parent.get(eventId);
    }

    @Override
    public EnumSet<ChangeType> getChangeTypes(String eventId) {
        return local.contains(eventId) ? local.getChangeTypes(eventId) : parent.getChangeTypes(eventId);
    }

    @Override
    public boolean supportsChangeTypes(String eventId) {
        return local.supportsChangeTypes(eventId) || parent.supportsChangeTypes(eventId);
    }

    @Override
    public void set(String eventId, String code) {
        local.set(eventId, code);
    }

    @Override
    public void set(String eventId, String code, EnumSet<ChangeType> changeTypes) {
        local.set(eventId, code, changeTypes);
    }

    @Override
    public boolean contains(String eventId) {
        return local.contains(eventId) || parent.contains(eventId);
    }

    @Override
    public void remove(String eventId) {
        // Only the local entry is removed, so a script the parent defines becomes visible again
        // through get.
        local.remove(eventId);
    }

    @Override
    public boolean isOverridden(String eventId) {
        // For a BasicTagEventScripts local layer, local.isOverridden is just contains, so this is
        // true when both layers define the id; blank ids always give false.
        return !StringUtils.isBlank(eventId) && isInherited(eventId) && local.isOverridden(eventId);
    }

    @Override
    public boolean isInherited(String eventId) {
        return !StringUtils.isBlank(eventId) && parent.contains(eventId);
    }

    @Override
    public boolean isEventEnabled(String eventId) {
        if (local.contains(eventId))
            return local.isEventEnabled(eventId);
        else
            return parent.isEventEnabled(eventId);
    }

    @Override
    public void setEventEnabled(String eventId, boolean enabled) {
        // The parent's code is copied into local so the parent itself is never changed. The
        // parent's change types are copied along with the code.
        if (!local.contains(eventId) && parent.contains(eventId))
            local.set(eventId, parent.get(eventId), parent.getChangeTypes(eventId));
        // Without the copy above, a BasicTagEventScripts local layer would ignore this call,
        // because it only updates entries it already stores.
        local.setEventEnabled(eventId, enabled);
    }

    public Set<String> getDefinedEvents() {
        Set<String> ret = new HashSet<>();
        Set<String> t;
        t = parent.getDefinedEvents();
        if (!t.isEmpty())
            ret.addAll(t);
        t = local.getDefinedEvents();
        if (!t.isEmpty())
            ret.addAll(t);
        return ret;
    }

    @Override
    public int getCount() {
        // Counts the union, so an id defined in both layers counts once.
        return getDefinedEvents().size();
    }

    @Override
    public String toString() {
        return String.format("ExtendedTagEventScripts[parent=%s, local=%s]", parent, local);
    }

}
