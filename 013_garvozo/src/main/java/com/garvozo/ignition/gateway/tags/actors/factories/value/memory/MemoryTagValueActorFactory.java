/*
 * Builds actors for tags of type "memory", or of another type id passed by a subclass through the
 * protected constructor. It names the key properties, makes DefaultValue, Value and
 * ValuePersistence depend on ValueSource selecting this type, and keeps DefaultValue out of
 * inheritance. Each created actor gets its own MemoryTagPersistenceState over fresh
 * PathLatchedStoredValue wrappers of the manager's database and memory stores.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.memory;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractTagTypeValueActorFactory;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStoreManager;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Set;

public class MemoryTagValueActorFactory extends AbstractTagTypeValueActorFactory {

    /**
     * Source of both stores passed to each new persistence state.
     */
    protected final TagValueStoreManager valueStoreManager;

    public MemoryTagValueActorFactory(TagValueStoreManager valueStoreManager) {
        super("memory");
        this.valueStoreManager = valueStoreManager;
    }

    protected MemoryTagValueActorFactory(String typeId, TagValueStoreManager valueStoreManager) {
        super(typeId);
        this.valueStoreManager = valueStoreManager;
    }

    public QualifiedValue getBrowseValue(PropertySet config) {
        return PropertyUtils.getPotentiallyBoundDisplayValue(config, WellKnownTagProps.Value);
    }

    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        properties.add(WellKnownTagProps.DefaultValue);
        properties.add(WellKnownTagProps.Value);
        properties.add(WellKnownTagProps.ValuePersistence);
    }

    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        super.configureTagModel(model);

        // These three properties apply only while ValueSource equals this factory's type id.
        model.addDependantProperties(
            WellKnownTagProps.ValueSource,
            getTagTypeId(),
            WellKnownTagProps.DefaultValue,
            WellKnownTagProps.Value,
            WellKnownTagProps.ValuePersistence
        );

        // Works with MemoryTagPersistenceState, which also removes DefaultValue from inherited
        // tags.
        model.markExcludeInherited(WellKnownTagProps.DefaultValue);
    }


    @Override
    public void startup(GatewayContext context) {
    }

    @Override
    public void shutdown() {
    }

    public TagActor create(NodeContext context, PropertySet config) {
        var propModel = context.getPropertyModel();
        // Whether the tag is inherited is judged by its Name property and sets the state's
        // inherited flag.
        var inherited = propModel.isInherited(WellKnownTagProps.Name);

        return instantiateActor(context, inherited);
    }

    /**
     * Subclasses can override this form to build actors from the context; this version ignores it.
     */
    protected MemoryTagActor instantiateActor(NodeContext context, boolean inherited) {
        return instantiateActor(inherited);
    }

    protected MemoryTagActor instantiateActor(boolean inherited) {
        // Fixed flags: provider persistence is not forced, restored database values are restamped,
        // and no initial database quality override is set.
        return new MemoryTagActor(
            getLogger(),
            new MemoryTagPersistenceState(
                getLogger(),
                new PathLatchedStoredValue(valueStoreManager.getDbTagValueStore()),
                new PathLatchedStoredValue(valueStoreManager.getMemoryTagValueStore()),
                false, inherited, false, null
            )
        );
    }

}
