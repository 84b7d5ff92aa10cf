/*
 * Lays a local script set over a parent. Reads prefer the local entry and fall back to the parent,
 * while writes, removals and flag changes go only to the local set. getDefinedEvents is the union
 * of both layers.
 */
package com.garvozo.ignition.common.sqltags.model.scripts;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ExtendedTagEventScripts implements TagEventScripts {
	private TagEventScripts parent;
	private TagEventScripts local;

	public ExtendedTagEventScripts(TagEventScripts local, TagEventScripts parent) {
		this.parent = parent == null ? new BasicTagEventScripts() : parent;
		this.local = local == null ? new BasicTagEventScripts() : local;
	}

	/**
	 * With a null parent, the extension itself is returned, unwrapped.
	 */
	public static TagEventScripts extend(TagEventScripts parent, TagEventScripts extension) {
		if (parent == null) {
			return extension;
		} else {
			return new ExtendedTagEventScripts(extension, parent);
		}
	}

	public TagEventScripts getLocal() {
		return local;
	}

	public String get(String eventId) {
		return local.contains(eventId) ? local.get(eventId) : parent.get(eventId);
	}

	public void set(String eventId, String code) {
		local.set(eventId, code);
	}

	public boolean contains(String eventId) {
		return local.contains(eventId) || parent.contains(eventId);
	}

	/**
	 * Removes only the local entry. A parent event with the same id is still seen by get and
	 * contains afterwards.
	 */
	public void remove(String eventId) {
		local.remove(eventId);
	}

	/**
	 * True only for a non-blank id that the parent holds and that the local layer also reports as
	 * overridden.
	 */
	public boolean isOverridden(String eventId) {
		return !StringUtils.isBlank(eventId) && isInherited(eventId) && local.isOverridden(eventId);
	}

	public boolean isInherited(String eventId) {
		return !StringUtils.isBlank(eventId) && parent.contains(eventId);
	}

	public boolean isEventEnabled(String eventId) {
		if (local.contains(eventId)) {
			return local.isEventEnabled(eventId);
		} else {
			return parent.isEventEnabled(eventId);
		}
	}

	/**
	 * Parent code is copied into the local layer first, because a BasicTagEventScripts local set
	 * ignores flag changes for ids it lacks.
	 */
	public void setEventEnabled(String eventId, boolean enabled) {
		if (!local.contains(eventId) && parent.contains(eventId)) {
			local.set(eventId, parent.get(eventId));
		}
		local.setEventEnabled(eventId, enabled);
	}

	public Set<String> getDefinedEvents() {
		Set<String> ret = new HashSet<String>();
		Set<String> t = parent.getDefinedEvents();
		if (t.size() > 0) {
			ret.addAll(t);
		}
		t = local.getDefinedEvents();
		if (t.size() > 0) {
			ret.addAll(t);
		}
		return ret;
	}

	public int getCount() {
		return getDefinedEvents().size();
	}
}
