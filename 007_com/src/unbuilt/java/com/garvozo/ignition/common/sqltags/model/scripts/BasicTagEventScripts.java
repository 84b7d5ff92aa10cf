/*
 * Keeps event scripts in a map from event id to an inner Script that holds the code and an enabled
 * flag. There is no parent, so nothing is inherited and every stored event counts as overridden.
 * The class serves as the local layer of extensions, as the copy built by getExtension and the
 * copy constructor, and as the base of the diff class.
 */
package com.garvozo.ignition.common.sqltags.model.scripts;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BasicTagEventScripts implements TagEventScripts {
	private static final long serialVersionUID = 5696100467529495443L;

	Map<String, Script> scripts = new HashMap<String, Script>();

	public BasicTagEventScripts() {
	}

	/**
	 * Copies each defined event's code and enabled flag from any implementation. A null source
	 * leaves the map empty.
	 */
	public BasicTagEventScripts(TagEventScripts copy) {
		if (copy != null) {
			for (String e : copy.getDefinedEvents()) {
				Script s = new Script(copy.get(e));
				s.setEnabled(copy.isEventEnabled(e));
				scripts.put(e, s);
			}
		}

	}

	public int getCount() {
		return scripts.size();
	}

	public String get(String eventId) {
		Script s = scripts.get(eventId);
		return s == null ? null : s.getValue();
	}

	/**
	 * Replaces any entry with a new Script, so the enabled flag resets to true. Callers that need
	 * to keep the flag call setEventEnabled afterwards.
	 */
	public void set(String eventId, String code) {
		scripts.put(eventId, new Script(code));
	}

	public void set(String eventId, String code, boolean enabled) {
		scripts.put(eventId, new Script(code, enabled));
	}

	public boolean contains(String eventId) {
		return scripts.containsKey(eventId);
	}

	public void remove(String eventId) {
		scripts.remove(eventId);
	}

	public boolean isOverridden(String eventId) {
		return contains(eventId);
	}

	public boolean isInherited(String eventId) {
		return false;
	}

	/**
	 * Returns the map's live key set. Removing from it removes scripts, and it reflects later set
	 * and remove calls.
	 */
	public Set<String> getDefinedEvents() {
		return scripts.keySet();
	}

	public boolean isEventEnabled(String eventId) {
		Script s = scripts.get(eventId);
		return s == null ? false : s.isEnabled();
	}

	/**
	 * Does nothing for an id with no entry, which is why the layered classes copy the code in
	 * first.
	 */
	public void setEventEnabled(String eventId, boolean enabled) {
		Script s = scripts.get(eventId);
		if (s != null) {
			s.setEnabled(enabled);
		}
	}

	@Override
	public String toString() {
		return String.format("TagEventScripts[scripts=%s]", scripts.toString());
	}

	/**
	 * Equal when both sides hold the same event ids and each id has the same code and enabled
	 * flag. The other side may be any TagEventScripts and is read only through its interface
	 * methods.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof TagEventScripts)) {
			return false;
		}

		TagEventScripts other = (TagEventScripts) obj;
		if (!Sets.symmetricDifference(getDefinedEvents(), other.getDefinedEvents()).isEmpty()) {
			return false;
		}

		for (Map.Entry<String, Script> e : scripts.entrySet()) {
			if (!(other.isEventEnabled(e.getKey()) == e.getValue().isEnabled()) ||
					!(other.get(e.getKey()).equals(e.getValue().getValue()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Non-static, so each Script is tied to the holder that created it, and equals and hashCode
	 * take that holder into account. Enabled defaults to true.
	 */
	protected class Script implements Serializable {
		private String script;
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
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (enabled ? 1231 : 1237);
			result = prime * result + ((script == null) ? 0 : script.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Script other = (Script) obj;
			// Two Scripts match only if their holders are equal under the holder's equals, which
			// compares contents and never calls this method.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (enabled != other.enabled)
				return false;
			if (script == null) {
				if (other.script != null)
					return false;
			} else if (!script.equals(other.script))
				return false;
			return true;
		}

		private BasicTagEventScripts getOuterType() {
			return BasicTagEventScripts.this;
		}
	}
}
