/*
 * Presents several alarm configurations as one, exposing only alarm names that appear in every
 * source. The constructor and add() build a lowercase-keyed map of IntersectedAlarmDefinition
 * objects from the sources. Adds and removes are applied to each non-null source as well as to
 * that map, so edits reach all underlying configurations.
 */
package com.garvozo.ignition.common.alarming.config;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntersectedAlarmConfiguration implements AlarmConfiguration {

	List<AlarmConfiguration> source;
	Map<String, AlarmDefinition> model;
	
	public IntersectedAlarmConfiguration(List<AlarmConfiguration> configs) {
		source = configs;
		model = buildModel();
	}

	public List<AlarmConfiguration> getSourceObjects() {
		return source;
	}
	
	@Override
	public List<AlarmDefinition> getDefinitions() {
		return new ArrayList<AlarmDefinition>(model.values());
	}

	@Override
	public AlarmDefinition get(String name) {
		// Keys are stored lower-cased, so lookups ignore case; a null name gives null.
		return name == null ? null : model.get(name.toLowerCase());
	}

	@Override
	public void add(AlarmDefinition definition) {
		if (definition != null) {
			// Duplicate names are rejected case-insensitively against the current intersection.
			if (model.containsKey(definition.getName().toLowerCase())) {
				throw new IllegalArgumentException("An alarm with the name '" + definition.getName() + "' is already defined.");
			}

			for (AlarmConfiguration cfg : source) {
				if (cfg != null) {
					// Each source gets its own BasicAlarmDefinition built from the given
					// definition, rather than one object shared between sources.
					cfg.add(new BasicAlarmDefinition(definition));
				}
			}
			
			// The model is rebuilt from the sources, so the new definition appears only if every
			// source now contains it.
			model = buildModel();
		}

	}

	@Override
	public void remove(String name) {
		// The source configurations are changed only when the name was present in the
		// intersection.
		if (name != null && model.remove(name.toLowerCase()) != null) {
			for (AlarmConfiguration cfg : source) {
				if (cfg != null) {
					cfg.remove(name);
				}
			}
		}
	}

	@Override
	public boolean contains(String name) {
		return name == null ? false : model.containsKey(name.toLowerCase());
	}

	@Override
	public boolean isOverridden(AlarmDefinition definition) {
		return false;
	}

	@Override
	public boolean isInherited(AlarmDefinition definition) {
		return false;
	}

	
	protected Map<String, AlarmDefinition> buildModel() {
		if (source == null) {
			return new HashMap<String, AlarmDefinition>();
		}
		
		HashMultimap<String, AlarmDefinition> multimap = HashMultimap.create();
		for (int i = 0; i < source.size(); i++) {
			AlarmConfiguration cfg = source.get(i);
			if (cfg != null) {
				for (AlarmDefinition d : cfg.getDefinitions()) {
					multimap.put(d.getName().toLowerCase(), d);
				}	
			}
		}
		
		Map<String, AlarmDefinition> ret = new HashMap<String, AlarmDefinition>();
		for(String key : multimap.keySet()) {
			// Definitions from all sources are grouped by lowercase name. A name is kept only when
			// its group size equals the number of sources. For example, with three sources, "High"
			// found in all three is kept and "Low" found in two is dropped.
			AlarmDefinition[] defs = multimap.get(key).toArray(new AlarmDefinition[0]);
			// at least one instance of a definition needs to exist in all of the contributing configurations
			// in order for the definition to be defined in the intersected config.
			if (defs.length == source.size()) {
				ret.put(key, new IntersectedAlarmDefinition(Arrays.asList(defs)));
			}
		}
		
		return ret;
	}
	
	@Override
	public int getCount() {
		return getDefinitions().size();
	}

}
