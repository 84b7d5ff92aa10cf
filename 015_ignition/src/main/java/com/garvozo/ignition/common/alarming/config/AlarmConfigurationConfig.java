/*
 * Presents an alarm configuration as a base model with an edit layer laid over it. Reads merge the
 * two layers: names removed in the edit are hidden, an AlarmDefinitionDiff from the edit is
 * wrapped around the model definition it came from, and a full definition in the edit replaces the
 * model's. add and remove go only to the edit.
 */
package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Config Level wrapper around a model and an edit for an alarm configuration
 */
public class AlarmConfigurationConfig implements AlarmConfiguration {
    private AlarmConfiguration model;
    private AlarmConfiguration edit;

    public AlarmConfigurationConfig(AlarmConfiguration model, AlarmConfiguration diff) {
        // Null arguments become an empty BasicAlarmConfiguration or AlarmConfigurationDiff, so
        // later code never checks model or edit for null.
        this.model = model == null ? new BasicAlarmConfiguration() : model;
        this.edit = diff == null ? new AlarmConfigurationDiff() : diff;
    }

    public AlarmConfiguration getModel() {
        return model;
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

        if (model == edit) {
            return model.getDefinitions();
        } else {
            //  combine model and diff
            for (AlarmDefinition d : model.getDefinitions()) {
                if (!isRemoved(d.getName())) {
                    // With a diff-type edit, edit.get creates and stores an empty
                    // AlarmDefinitionDiff for any name it lacks, so this loop can add placeholder
                    // entries to the edit. Keying by the wrapped name makes a renamed alarm appear
                    // under its new name.
                    AlarmDefinition wrapped = wrap(d, edit.get(d.getName()));
                    ret.put(wrapped.getName(), wrapped);
                }
            }

            // Only full definitions from the edit are added here, and only under names not already
            // taken. Diffs are skipped, including any placeholders created by the loop above.
            for (AlarmDefinition d : edit.getDefinitions()) {
                // protect against two diffs in a row
                if (d instanceof AlarmDefinitionDiff) {
                    continue;
                }

                if (!ret.containsKey(d.getName())) {
                    ret.put(d.getName(), d);
                }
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
            Object diffObj = edit.get(name);
            AlarmDefinition diff = diffObj != null ? ((AlarmDefinition) diffObj) : null;
            // A diff found under a new name is mapped back to the model by its original name. For
            // example, with model "High" and an edit diff originally "High" renamed "HighHigh",
            // get("HighHigh") wraps model.get("High") with that diff.
            return wrap(
                model.get(diff instanceof AlarmDefinitionDiff ? ((AlarmDefinitionDiff) diff).getOriginalName() : name),
                edit.get(name));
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
        if (isRemoved(name)) {
            return false;
        }

        return edit.contains(name) || model.contains(name);
    }

    @Override
    public boolean isOverridden(AlarmDefinition definition) {
        if (isRemoved(definition.getName())) {
            return false;
        }
        return model.isOverridden(definition) || isModified(definition.getName());
    }

    @Override
    public boolean isInherited(AlarmDefinition definition) {
        return model.isInherited(definition);
    }

    /**
     * A diff gives a merged AlarmDefinitionConfig, a full edit definition replaces the model's,
     * and a null edit falls back to the model.
     */
    protected AlarmDefinition wrap(AlarmDefinition model, AlarmDefinition edit) {
        return edit instanceof AlarmDefinitionDiff
            ? new AlarmDefinitionConfig(model, (AlarmDefinitionDiff) edit)
            : edit != null ? edit : model;
    }

    protected boolean isRemoved(String name) {
        return edit instanceof AlarmConfigurationDiff && ((AlarmConfigurationDiff) edit).isRemoved(name);
    }

    protected boolean isModified(String name) {
        // A diff-type edit decides by its own record, while any other edit counts as modifying
        // every name it contains.
        return edit instanceof AlarmConfigurationDiff && ((AlarmConfigurationDiff) edit).isModified(name)
            || !(edit instanceof AlarmConfigurationDiff) && edit.contains(name);
    }
}
