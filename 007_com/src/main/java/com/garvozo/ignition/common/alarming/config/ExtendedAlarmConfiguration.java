package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AlarmConfiguration implementation which combines two different configs into
 * one vertical stack. Local definitions override those of the parent.
 */
public class ExtendedAlarmConfiguration implements AlarmConfiguration {
	
	private AlarmConfiguration parent, local; 
	
	public ExtendedAlarmConfiguration(AlarmConfiguration local, AlarmConfiguration parent) {
		// A null side is swapped for an empty BasicAlarmConfiguration, so the later null checks on
		// parent can never be true.
		this.parent = (parent == null) ? new BasicAlarmConfiguration() : parent;
		this.local = (local == null) ? new BasicAlarmConfiguration() : local;
	}
	
	public AlarmConfiguration getLocal() {
		return local;
	}

	public AlarmConfiguration getParent() {
		return parent;
	}
	
	/**
	 * Extend an existing alarm configuration.  If <code>parent</code> is null
	 * then returns the <code>extension</code> configuration.  Otherwise returns an
	 * extended configuration.
	 * @param parent the configuration to extend, may be null
	 * @param extension the local configuration
	 * @return the combined configuration
	 */
	public static AlarmConfiguration extend(AlarmConfiguration parent, AlarmConfiguration extension) {
		// With a null parent the extension is returned as it is, with no wrapper, and may itself
		// be null.
		if(parent == null)
			return extension;
		else
			return new ExtendedAlarmConfiguration(extension, parent);
	}

	@Override
	public List<AlarmDefinition> getDefinitions() {
		// Keyed by name, so a local definition replaces a parent one of the same name. The result
		// order follows HashMap and is not the definition order.
		Map<String, AlarmDefinition> defs = new HashMap<>();
		
		// Add parent configs first
		if(parent != null)
			for(AlarmDefinition d : parent.getDefinitions())
				defs.put(d.getName(), d);
		
		// Add local configs second in order to override
		for(AlarmDefinition d : local.getDefinitions())
			defs.put(d.getName(), d);
		
		return new ArrayList<>(defs.values());
	}

	@Override
	public AlarmDefinition get(String name) {
		// The local side wins; the parent is asked only when local has no definition by that name.
		if(local.contains(name))
			return local.get(name);
		else
			return parent == null ? null : parent.get(name);
	}

	@Override
	public boolean contains(String name) {
		return local.contains(name) || (parent != null && parent.contains(name));
	}
	
	@Override
	public boolean isOverridden(AlarmDefinition definition) {
		// Counts as overridden only if the parent defines it and the local configuration reports
		// it as overridden.
		return definition != null && isInherited(definition) && local.isOverridden(definition);
	}
	
	@Override
	public boolean isInherited(AlarmDefinition definition) {
		return definition != null && parent != null && parent.contains(definition.getName());
	}

    @Override
    public void add(AlarmDefinition definition) {
        // Adds, merges and removes all go to the local side only; the parent is never changed
        // through this wrapper.
        local.add(definition);
    }

    @Override
	public void remove(String name) {
        // Only removes from the local configuration; parent definitions remain.
		local.remove(name);
	}

	@Override
	public int getCount() {
		// Counts unique names after merging, so a local override of a parent definition is counted
		// once.
		return getDefinitions().size();
	}

    @Override
    public void merge(AlarmConfiguration other) {
        local.merge(other);
    }
}
