/*
 * Presents a read/write view that lays an edit diff over a base alarm configuration. Reads combine
 * the two, while add and remove only touch the diff, so the base model is not changed through
 * these methods. Names the diff marks as removed are hidden. A base definition whose diff entry is
 * an AlarmDefinitionDiff is wrapped in an AlarmDefinitionConfig that overlays those edits. A
 * complete definition stored in the diff replaces the base one or is added alongside it. Reading
 * through get and getDefinitions can register empty edit records in the diff.
 */
package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmConfigurationConfig implements AlarmConfiguration {
    private AlarmConfiguration model;
    private AlarmConfigurationDiff diff;

    /**
     * Null arguments are replaced with an empty configuration and an empty diff, so the other
     * methods never check for null.
     */
    public AlarmConfigurationConfig(AlarmConfiguration model, AlarmConfigurationDiff diff) {
        this.model = model == null ? new BasicAlarmConfiguration() : model;
        this.diff = diff == null ? new AlarmConfigurationDiff() : diff;
    }

    public AlarmConfigurationDiff getDiff() {
        return diff;
    }

    @Override
    public List<AlarmDefinition> getDefinitions() {
        Map<String,AlarmDefinition> ret = new HashMap<String,AlarmDefinition>();
        for (AlarmDefinition d : model.getDefinitions()) {
            if (! diff.isRemoved(d.getName())) {
                // The name was already checked as not removed, so diff.get returns an edit record,
                // creating an empty one if needed, or a full replacement. The result is keyed by
                // the wrapped name, so a renamed definition appears under its new name.
                AlarmDefinition wrapped = wrap(d,diff.get(d.getName()));
                ret.put(wrapped.getName(), wrapped);
            }
        }

        // Edit records are skipped because they were already merged above. Complete definitions
        // are added only when no name from the base pass already holds that slot. The list order
        // follows the HashMap and is unspecified.
        for (AlarmDefinition d : diff.getDefinitions()) {
            if (! (d instanceof AlarmDefinitionDiff) && ! ret.containsKey(d.getName()))
                ret.put(d.getName(), d);
        }
        return new ArrayList<AlarmDefinition>(ret.values());
    }

    @Override
    public AlarmDefinition get(String name) {
        if (diff.isRemoved(name) || (! model.contains(name) && ! diff.contains(name)) )
            return null;
        AlarmDefinition diffObj = diff.get(name);
        // If the diff entry is an edit record, the base is looked up by its original name so a
        // rename still finds its source. For example, get("HighHigh") on an edit of "Hi" reads
        // model.get("Hi").
        return wrap(model.get(diffObj instanceof AlarmDefinitionDiff ? ((AlarmDefinitionDiff) diffObj).getOriginalName() : name),diff.get(name));
    }

    @Override
    public void add(AlarmDefinition definition) {
        diff.add(definition);
    }

    @Override
    public void remove(String name) {
        diff.remove(name);
    }

    @Override
    public boolean contains(String name) {
        return ! diff.isRemoved(name) && (diff.contains(name) || model.contains(name));
    }

    @Override
    public boolean isOverridden(AlarmDefinition definition) {
        // A definition counts as overridden if the base says so, or if it is inherited and the
        // diff holds real changes for it. An empty edit record does not count.
        return ! diff.isRemoved(definition.getName()) && (model.isOverridden(definition) || (model.isInherited(definition) && diff.isModified(definition.getName()) ));
    }

    @Override
    public boolean isInherited(AlarmDefinition definition) {
        return model.isInherited(definition);
    }

    protected AlarmDefinition wrap(AlarmDefinition model,AlarmDefinition edit) {
        // A complete replacement is returned as it stands and the model argument is ignored. Only
        // edit records are layered over the source.
        return edit instanceof AlarmDefinitionDiff ? new AlarmDefinitionConfig(model, (AlarmDefinitionDiff)edit) : edit;
    }
}
