package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements config editing for an AlarmConfig object. See the field level documentation for details.
 */
public class AlarmConfigurationConfig implements AlarmConfiguration {

	/**
	 * The model in this object. The model should represent any "base" definitions that exist and
	 * no enhancements; all enhancements should be contained in the edit object.
	 */
	private AlarmConfiguration model;

	/**
	 * The edit object which represents the local changes being made to the model. This should usually use an
	 * internal implementation of the AlarmConfiguration interface designed specifically for the edit context,
	 * but it CAN contain the same instanced objects as a source object.
	 */
	private AlarmConfiguration edit;

	public AlarmConfigurationConfig(AlarmConfiguration model, AlarmConfiguration diff) {
		this.model = model != null ? model : new BasicAlarmConfiguration();
		this.edit = diff != null ? diff : new AlarmConfigurationDiff();
	}

	public AlarmConfiguration getEdit() {
		return edit;
	}

	@Override
	public int getCount() {
		return getDefinitions().size();
	}

	@Override
	public AlarmConfiguration getExtension() {
		return edit;
	}

	@Override
	public List<AlarmDefinition> getDefinitions() {
		Map<String, AlarmDefinition> ret = new HashMap<>();

		// With a single object serving as both model and edit, there is nothing to overlay.
		if (model == edit) {
			return model.getDefinitions();
		}

		for (AlarmDefinition d : model.getDefinitions()) {
			// Model definitions are overlaid with their edit; the map keys on the wrapped name, so
			// a renamed alarm appears under its new name.
			if (!isRemoved(d.getName())) {
				AlarmDefinition wrapped = wrap(d, edit.get(d.getName()));
				ret.put(wrapped.getName(), wrapped);
			}
		}

		for (AlarmDefinition d : edit.getDefinitions()) {
			// Only whole definitions in the edit are new alarms; a leftover AlarmDefinitionDiff
			// has no model entry to wrap and is skipped.
			if (!(d instanceof AlarmDefinitionDiff) && !ret.containsKey(d.getName())) {
				ret.put(d.getName(), d);
			}
		}
		return new ArrayList<>(ret.values());
	}

	@Override
	public AlarmDefinition get(String name) {
		if (isRemoved(name)) {
			return null;
		}

		if (model.contains(name) || edit.contains(name)) {
			// Here, we have to take the source object's name into account
			AlarmDefinition diffObj = edit.get(name);
			// A renamed alarm is stored in the model under its original name, so the model lookup
			// must use that name while the edit lookup uses the current one.
			return wrap(model.get(diffObj instanceof AlarmDefinitionDiff ? ((AlarmDefinitionDiff) diffObj).getOriginalName() : name),
					edit.get(name) // dont' call with the original name
			);
		}

		return null;
	}

	@Override
	public void add(AlarmDefinition definition) {
		edit.add(definition);
	}

	@Override
	public void remove(String name) {
		edit.remove(name);
	}

	@Override
	public boolean contains(String name) {
		// A removal recorded in the edit hides the name even though the model still holds it.
		return !isRemoved(name) && (edit.contains(name) || model.contains(name));
	}

	@Override
	public boolean isOverridden(AlarmDefinition definition) {
		return !isRemoved(definition.getName()) && (
				model.isOverridden(definition) || isModified(definition.getName()));
	}

	@Override
	public boolean isInherited(AlarmDefinition definition) {
		return model.isInherited(definition);
	}

	protected AlarmDefinition wrap(AlarmDefinition model, AlarmDefinition edit) {
		// An edit that is not a diff replaces the model definition outright, and a null edit gives
		// the model definition.
		return edit instanceof AlarmDefinitionDiff ? new AlarmDefinitionConfig(model, (AlarmDefinitionDiff) edit) : edit != null ? edit : model;
	}

	protected boolean isRemoved(String name) {
		return edit instanceof AlarmConfigurationDiff && ((AlarmConfigurationDiff) edit).isRemoved(name);
	}

	protected boolean isModified(String name) {
		// A diff counts as modified only with real changes; any other edit object counts any
		// contained name as modified.
		return (edit instanceof AlarmConfigurationDiff && ((AlarmConfigurationDiff) edit).isModified(name)) || (!(edit instanceof AlarmConfigurationDiff) && edit.contains(name));
	}

}
