/*
 * Decides where a memory tag's value is kept (a database-backed store, an in-memory store and the
 * tag's property model) and keeps these in step as the tag starts, is reconfigured, is written or
 * is deleted. onInitialize resolves the persistence setting into StoreRules, publishes them
 * through storeRulesRef, then picks the starting value by priority: dynamic binding, last
 * published value, database value, memory value, configured value, default value, null.
 * onAttemptConfiguration recomputes the rules, deletes from stores that stop being used, and
 * writes the accepted value back. writeValue and delete read the current rules, and the coercion
 * helpers convert restored values to the configured data type.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.memory;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.MemoryTagValuePersistence;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractValueGeneratingActor;
import com.garvozo.ignition.gateway.tags.config.storage.TagStorageManager;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

public class MemoryTagPersistenceState {

    /**
     * Sentinel compared by identity in writeValue. No rule set that getStoreRule builds equals it,
     * so a different instance shows the rules have been computed.
     */
    private final static StoreRules INITIAL_RULES = new StoreRules(false, false, false, false);
    private final LoggerEx logger;
    private final boolean forceProviderPersistence;
    private final boolean inherited;
    private final boolean preserveDbTimestamp;
    private final QualityCode initialDbQuality;
    /**
     * Replaced by onInitialize, and by onAttemptConfiguration only when the new rules differ by
     * record equality; read by persistValue, writeValue and delete.
     */
    private final AtomicReference<StoreRules> storeRulesRef = new AtomicReference<>(INITIAL_RULES);

    /**
     * Assigned only in onInitialize and used only in the delete trace log; onAttemptConfiguration
     * resolves its own local persistence without storing it here.
     */
    private MemoryTagValuePersistence persistence;

    /**
     * The first two flags select the latched stores. usePropertyModel decides whether Value is
     * persisted or only set in the property model. allowValuePersistence makes persistValue true.
     */
    private record StoreRules(
        boolean useDbStore,
        boolean useMemoryStore,
        boolean usePropertyModel,
        boolean allowValuePersistence
    ){}

    final PathLatchedStoredValue dbLatchedValue;
    final PathLatchedStoredValue memoryLatchedValue;

    public MemoryTagPersistenceState(
        LoggerEx logger,
        PathLatchedStoredValue dbLatchedValue,
        PathLatchedStoredValue memoryLatchedValue,
        boolean forceProviderPersistence,
        boolean inherited,
        boolean preserveDbTimestamp,
        @Nullable QualityCode initialDbQuality
    ) {
        this.logger = logger;
        this.dbLatchedValue = dbLatchedValue;
        this.memoryLatchedValue = memoryLatchedValue;
        this.forceProviderPersistence = forceProviderPersistence;
        this.inherited = inherited;
        this.preserveDbTimestamp = preserveDbTimestamp;
        this.initialDbQuality = initialDbQuality;
    }

    /**
     * True for Configuration persistence or a dynamic Value. Before onInitialize, INITIAL_RULES
     * makes it depend only on the dynamic check.
     */
    public boolean persistValue(NodeContext context) {
        return storeRulesRef.get().allowValuePersistence || context.isPropertyDynamic(WellKnownTagProps.Value);

    }

    /**
     * A null value removes Value from the model and falls back to INITIAL_VALUE, so onInitialize
     * skips the last-published branch. A non-null value gets a fresh timestamp and is treated as
     * last published.
     */
    public QualifiedValue handleSyncValue(NodeContext context, @Nullable QualifiedValue value) {
        if (value == null) {
            context.getPropertyModel().remove(WellKnownTagProps.Value);
        }

        var lastPublished = value == null
            ? AbstractValueGeneratingActor.INITIAL_VALUE
            : BasicQualifiedValue.updateTimestamp(value);

        return onInitialize(context, context.getPropertyModel(), lastPublished);
    }

    public QualifiedValue onInitialize(NodeContext context, BoundPropertySet config, QualifiedValue lastPublishedValue) {
        boolean isDynamic = context.isPropertyDynamic(WellKnownTagProps.Value);

        // Rules must be stored before the branch methods run, because writeValue and delete read
        // storeRulesRef rather than a local copy.
        persistence = getPersistence(config, context.getPath().getSource(), isDynamic);
        var storeRules = getStoreRule(persistence, isDynamic);
        storeRulesRef.set(storeRules);

        // Runs before the stores are read, so a local Value may be copied into DefaultValue first.
        validateDefaultValue(context, isDynamic, config);

        DataType dataType = config.getOrDefault(WellKnownTagProps.DataType);

        // Each store is read with its use flag. A null result counts as no stored value in the
        // priority chain below.
        var dbValue = dbLatchedValue.currentValue(context, storeRules.useDbStore, dataType);
        var memoryValue = memoryLatchedValue.currentValue(context, storeRules.useMemoryStore, dataType);

        QualifiedValue initialValue;

        // Example: a static tag with no last published value and values in both stores takes the
        // database value; the memory store is consulted only when the database value is null.
        // DefaultValue is used only for non-inherited tags.
        if (isDynamic) {
            initialValue = initializeDynamicValue(context, config, dbValue != null, memoryValue != null);
        } else if(lastPublishedValue != AbstractValueGeneratingActor.INITIAL_VALUE) {
            initialValue = initializeLastPublished(context, storeRules, lastPublishedValue);
        } else if(dbValue != null) {
            initialValue = initializeDbValue(context, storeRules, config, dbValue.getQv());
        } else if(memoryValue != null) {
            initialValue = initializeMemoryValue(context, storeRules, config, memoryValue.getQv());
        } else if(config.contains(WellKnownTagProps.Value)) {
            initialValue = initializeConfigValue(context, storeRules, config);
        } else if((!inherited) && config.contains(WellKnownTagProps.DefaultValue)) {
            initialValue = initializeDefaultValue(context, storeRules, config);
        } else {
            // Reached when no source holds a value; the value is null and the other fields come
            // from the constructor.
            initialValue = new BasicQualifiedValue(null);
        }

        return initialValue;
    }

    /*
     * Returns the accepted value to publish
     */
    public QualifiedValue onAttemptConfiguration(NodeContext context, VersionedPropertySet config, QualifiedValue lastPublishedValue) {

        boolean isDynamic = context.isPropertyDynamic(WellKnownTagProps.Value);
        MemoryTagValuePersistence newPersistence = getPersistence(config, context.getPath().getSource(), isDynamic);
        var oldRules = storeRulesRef.get();
        var newRules = getStoreRule(newPersistence, isDynamic);

        // removeDb and removeMemory mark stores to clear. forceStoreSync makes the store step run
        // even if the value object is unchanged. propChangeFromValue means the Value property
        // itself carried the change, so it is not written back below.
        boolean removeDb = false, removeMemory = false, forceStoreSync = false, propChangeFromValue = false;

        // TODO CONSIDER: only update stores if the property is not dynamic?

        if (config.isModified(WellKnownTagProps.DataType)) {
            var newDataType = config.getOrDefault(WellKnownTagProps.DataType);

            // Both latched values learn the new type before any coercion further down.
            dbLatchedValue.updateDataType(newDataType);
            memoryLatchedValue.updateDataType(newDataType);
        }

        // Example: persistence moves from Database to None. The old rules use the database store
        // and the new ones do not, so removeDb is set, and the memory store, now in use, receives
        // workingValue.
        if (!Objects.equals(oldRules, newRules)) {
            forceStoreSync = true;
            if(oldRules.useDbStore && !newRules.useDbStore) {
                removeDb = true;
            }
            if(oldRules.useMemoryStore && !newRules.useMemoryStore) {
                removeMemory = true;
            }
            storeRulesRef.set(newRules);
        }

        QualifiedValue workingValue = lastPublishedValue;

        boolean valueChanged = valueChanged(context, config);
        boolean clearProperty = false;

        // The value is rebuilt from configuration when Value changed, or when nothing meaningful
        // has been published yet.
        if (
            valueChanged
                || workingValue == null
                || workingValue.getValue() == null
        ) {
            QualifiedValue configValue = config.get(WellKnownTagProps.Value);

            // clearProperty is handed to the store deletes and is true only when Value really
            // changed.
            if(configValue != null || inherited) {
                clearProperty = valueChanged;
                propChangeFromValue = true;
            }

            // A non-inherited tag with an empty Value falls back to DefaultValue. The value no
            // longer comes from the Value property, so propChangeFromValue is reset.
            if (!inherited && (configValue == null || configValue.getValue() == null)) {
                configValue = config.get(WellKnownTagProps.DefaultValue);
                propChangeFromValue = false;
            }

            // Value absent, or inherited without extension, means neither store should keep a
            // copy.
            if(!existsLocally(config, WellKnownTagProps.Value)) {
                // inherited/deleted - default value?
                removeDb = true;
                removeMemory = true;
            }

            // With no configured value the result is a null value with Good quality; getTimestamp
            // decides whether the old timestamp survives.
            workingValue = new BasicQualifiedValue(
                configValue != null ? configValue.getValue() : null,
                configValue != null ? configValue.getQuality() : QualityCode.Good,
                getTimestamp(lastPublishedValue, isDynamic, configValue)
            );
        }

        if (config.isModified(WellKnownTagProps.DataType)) {
            // After a type change the value is coerced and restamped, even if it was not rebuilt
            // above.
            workingValue = BasicQualifiedValue.updateTimestamp(coerceValueToDataType(workingValue, config));
        }

        // check if the value/datatype changed. Store new values into cache if we need to.
        if (lastPublishedValue != workingValue || forceStoreSync) {
            if (removeDb) {
                dbLatchedValue.delete(context, clearProperty);
            } else if (newRules.useDbStore) {
                dbLatchedValue.store(context, workingValue);
            }

            if (removeMemory) {
                memoryLatchedValue.delete(context, clearProperty);
            } else if (newRules.useMemoryStore){
                memoryLatchedValue.store(context, workingValue);
            }
        } else {
            // if the value didn't actually change, ensure the paths are set correctly.
            dbLatchedValue.validatePath(context);
            memoryLatchedValue.validatePath(context);
        }

        // value in property set, if we allow it. In all other circumstances save (as a recursive property change).
        // If we modified the resource in a resource sync, treat it most closely to the above case--store the value,
        // but do not persist.
        if (isDynamic || propChangeFromValue || lastPublishedValue == workingValue) {
            if (!storeRulesRef.get().allowValuePersistence && TagStorageManager.RESOURCE_SYNC.get()) {
                setPropertySetValue(context, workingValue, false, false);
            }
        } else {
            // Other changes, such as a DefaultValue fallback or a type coercion, are written back;
            // persistence happens only when the rules use the property model.
            setPropertySetValue(context, workingValue, newRules.usePropertyModel(), false);
        }

        return workingValue;
    }

    /**
     * During a resource sync, an edit to Value counts as a change only if persistValue allows it.
     */
    private boolean valueChanged(NodeContext context, VersionedPropertySet config) {
        if(TagStorageManager.RESOURCE_SYNC.get() && !persistValue(context)) {
            return false;
        }

        // during a resource sync, a value change only counts when the value is persisted

        return config.isModified(WellKnownTagProps.Value);
    }

    /**
     * A bound value must not linger in either store, so leftovers are deleted and the bound Value
     * is returned as is.
     */
    private QualifiedValue initializeDynamicValue(NodeContext context, BoundPropertySet config, boolean haveDbValue, boolean haveMemoryValue) {
        // clean up old stored values
        if (haveDbValue) {
            deleteDbValue(context);
        }
        if (haveMemoryValue) {
            deleteMemoryValue(context);
        }
        return config.get(WellKnownTagProps.Value);
    }

    /**
     * The last published value wins: it is mirrored into the stores in use, removed from unused
     * ones, and written to the model.
     */
    private QualifiedValue initializeLastPublished(NodeContext context, StoreRules storeRules, QualifiedValue lastPublishedValue) {
        if (storeRules.useDbStore) {
            dbLatchedValue.store(context, lastPublishedValue);
        } else {
            deleteDbValue(context);
        }

        if (storeRules.useMemoryStore) {
            memoryLatchedValue.store(context, lastPublishedValue);
        } else {
            deleteMemoryValue(context);
        }

        setPropertySetValue(context, lastPublishedValue, storeRules.usePropertyModel(), false);

        return lastPublishedValue;
    }

    /**
     * The database value is deleted if that store is no longer used, then coerced, restamped
     * unless preserveDbTimestamp, and given initialDbQuality when one is set. It is copied to the
     * memory store only, since it came from the database.
     */
    private QualifiedValue initializeDbValue(NodeContext context, StoreRules storeRules, BoundPropertySet config, QualifiedValue dbValue) {
        if (!storeRules.useDbStore) {
            deleteDbValue(context);
        }

        var coercedValue = coerceValueToDataType(dbValue, config);

        if (!preserveDbTimestamp) {
            coercedValue = BasicQualifiedValue.updateTimestamp(coercedValue);
        }

        if (initialDbQuality != null) {
            coercedValue = new BasicQualifiedValue(coercedValue.getValue(), initialDbQuality, coercedValue.getTimestamp());
        }

        if (storeRules.useMemoryStore) {
            memoryLatchedValue.store(context, coercedValue);
        }

        setPropertySetValue(context, coercedValue, storeRules.usePropertyModel(), false);

        return coercedValue;
    }

    /**
     * Unlike the database path, the timestamp is always refreshed and the quality is kept. The
     * value is copied to the database store if used.
     */
    private QualifiedValue initializeMemoryValue(NodeContext context, StoreRules storeRules, BoundPropertySet config, QualifiedValue memoryValue) {
        if (!storeRules.useMemoryStore) {
            deleteMemoryValue(context);
        }

        var coercedValue = BasicQualifiedValue.updateTimestamp(coerceValueToDataType(memoryValue, config));

        if (storeRules.useDbStore) {
            dbLatchedValue.store(context, coercedValue);
        }

        setPropertySetValue(context, coercedValue, storeRules.usePropertyModel(), false);

        return coercedValue;
    }

    /**
     * Stores are updated only when Value is set locally. The model is not written because the
     * value already comes from it.
     */
    private QualifiedValue initializeConfigValue(NodeContext context, StoreRules storeRules, BoundPropertySet config) {
        var coercedValue = coerceValueToDataType(config.get(WellKnownTagProps.Value), config);

        if(existsLocally(config, WellKnownTagProps.Value)) {
            updateStores(context, storeRules, coercedValue);
        }

        return coercedValue;
    }

    /**
     * DefaultValue is uncoerced, copied to the stores in use, and written to the model as Value.
     */
    private QualifiedValue initializeDefaultValue(NodeContext context, StoreRules storeRules, BoundPropertySet config) {
        var value = config.get(WellKnownTagProps.DefaultValue);
        updateStores(context, storeRules, value);
        setPropertySetValue(context, value, storeRules.usePropertyModel(), false);
        return value;
    }

    private void updateStores(NodeContext context, StoreRules rules, QualifiedValue value) {
        if (rules.useDbStore) {
            dbLatchedValue.store(context, value);
        }

        if (rules.useMemoryStore) {
            memoryLatchedValue.store(context, value);
        }
    }

    /**
     * Mapping: None uses only memory, Configuration only the property model with value
     * persistence, Database only the database store. Inherited throws, so getPersistence must have
     * resolved it first.
     */
    private StoreRules getStoreRule(MemoryTagValuePersistence persistence, boolean isDynamic) {
        if(isDynamic) {
            return new StoreRules(false, false, false, true);
        }

        return switch (persistence) {
            case None -> new StoreRules(false, true, false, false);
            case Configuration -> new StoreRules(false, false, true, true);
            case Database -> new StoreRules(true, false, false, false);
            case Inherited -> throw new IllegalStateException("Cannot get state for inherited persistence");
        };
    }

    /**
     * Example: a dynamic tag keeps its last timestamp, and so does a missing configured value over
     * a null published value; every other case is stamped now.
     */
    private static Date getTimestamp(QualifiedValue lastPublishedValue, boolean isDynamic, QualifiedValue configValue) {
        if(isDynamic && lastPublishedValue != null) {
            return lastPublishedValue.getTimestamp();
        } else if(configValue == null && lastPublishedValue != null && lastPublishedValue.getValue() == null) {
            return lastPublishedValue.getTimestamp();
        }

        return new Date();
    }

    /**
     * With a null context, or before rules exist, the value is returned without storing anything.
     * force is true, so the model is always updated.
     */
    public QualifiedValue writeValue(@Nullable NodeContext context, QualifiedValue value) {
        if (context != null && storeRulesRef.get() != INITIAL_RULES) {
            var storeRules = storeRulesRef.get();
            if (storeRules.useDbStore) {
                dbLatchedValue.store(context, value);
            }
            if (storeRules.useMemoryStore) {
                memoryLatchedValue.store(context, value);
            }
            setPropertySetValue(context, value, storeRules.usePropertyModel, true);
        }

        return value;
    }

    /**
     * Stores are cleared only for ShutdownReason.Deleted; other reasons leave stored values
     * untouched.
     */
    public void delete(NodeContext context, ShutdownReason reason) {
        if (reason != ShutdownReason.Deleted) {
            return;
        }

        logger.tracef("Deleting tag at %s. persistence=%s", context.getPath(), persistence);

        var storeRules = storeRulesRef.get();
        if (storeRules.useDbStore) {
            deleteDbValue(context);
        }

        if (storeRules.useMemoryStore) {
            deleteMemoryValue(context);
        }
    }

    /**
     * Inherited tags drop DefaultValue. A static tag with a local Value but no local DefaultValue
     * gets DefaultValue persisted from Value.
     */
    private void validateDefaultValue(NodeContext context, boolean isDynamic, BoundPropertySet config) {
        if(inherited) {
            config.remove(WellKnownTagProps.DefaultValue);
        } else if(isDynamic) {
            return;
        } else if (existsLocally(config, WellKnownTagProps.DefaultValue)) {
            return;
        } else if(existsLocally(config, WellKnownTagProps.Value)) {
            context.persistProperty(WellKnownTagProps.DefaultValue, config.get(WellKnownTagProps.Value));
        }
    }

    /**
     * Local means present and either not inherited or inherited but extended.
     */
    private boolean existsLocally(PropertySet config, Property<?> prop) {
        //noinspection unchecked
        return config.contains((Property<Object>) prop) && (!config.isInherited(prop) || config.isExtended(prop));
    }

    /**
     * A dynamic Value forces None, though getStoreRule ignores it then. An explicit setting wins
     * unless forceProviderPersistence is set; otherwise the provider's setting is asked through
     * dbLatchedValue.
     */
    private MemoryTagValuePersistence getPersistence(PropertySet config, String provider, boolean isDynamic) {
        if(isDynamic) {
            return MemoryTagValuePersistence.None;
        }

        var valuePersistence = config.getNonNull(WellKnownTagProps.ValuePersistence, MemoryTagValuePersistence.Inherited);

        // an explicitly set (non-inherited) value-persistence is used unless provider persistence is forced.
        // otherwise, use the provider's persistence setting.
        return !forceProviderPersistence && valuePersistence != MemoryTagValuePersistence.Inherited
            ? valuePersistence
            : dbLatchedValue.persistence(provider);
    }

    private void deleteDbValue(NodeContext context) {
        dbLatchedValue.delete(context, false);
    }

    private void deleteMemoryValue(NodeContext context) {
        memoryLatchedValue.delete(context, false);
    }

    /**
     * The write is skipped only when not forced, the value equals the model's including timestamp,
     * and the property just follows its parent. persistProperty is used only when persist is set
     * and the values differ by equals.
     */
    private void setPropertySetValue(
        NodeContext context,
        @Nullable QualifiedValue value,
        boolean persist,
        boolean force
    ) {
        var propModel = context.getPropertyModel();
        QualifiedValue configValue = propModel.get(WellKnownTagProps.Value);
        boolean isInherited = propModel.isInherited(WellKnownTagProps.Value);
        boolean extended = propModel.isExtended(WellKnownTagProps.Value);
        boolean configSameAsValue = QualifiedValue.equalsWithTimestamp(value, configValue);

        // if the property explicitly exists, but isn't inherited, it's considered "set". if the property exists and
        // is extended, it's an inherited property but it "contains" a value.
        // if the property exists, is inherited, and not extended, then it's not "set", because all properties
        // are "set" with their parent value.
        // if the property is not present, then we need to set it so something exists.
        boolean usingParentValue = isInherited && !extended;

        if (force || !configSameAsValue || !usingParentValue) {
            if (persist && !Objects.equals(value, configValue)) {
                context.persistProperty(WellKnownTagProps.Value, value);
            } else {
                propModel.set(WellKnownTagProps.Value, value);
            }
        }
    }

    /**
     * Example: scalar 3 to an integer array gives a one-element array holding 3, or the
     * component's init value if coercion fails. An array is coerced element by element; any
     * failure gives a one-element array of the init value.
     */
    private Object coerceToArray(Object oldValue, Class<?> newClazz) {
        Object newValue;
        var componentType = newClazz.getComponentType();
        if (!oldValue.getClass().isArray()) {
            newValue = Array.newInstance(componentType, 1);
            try {
                Array.set(newValue, 0, TypeUtilities.coerce(oldValue, componentType));
            } catch (Exception ignored) {
                Array.set(newValue, 0, TypeUtilities.getInitValueForClass(componentType));
            }
        } else {
            try {
                int length = Array.getLength(oldValue);
                newValue = Array.newInstance(componentType, length);
                for (int i = 0; i < length; i++) {
                    Array.set(newValue, i, TypeUtilities.coerce(Array.get(oldValue, i), componentType));
                }
            } catch (Exception ignored) {
                newValue = Array.newInstance(componentType, 1);
                Array.set(newValue, 0, TypeUtilities.getInitValueForClass(componentType));
            }
        }
        return newValue;
    }

    /**
     * Without DataType, Int4 is assumed. A value whose class already maps to the type is returned
     * as the same object. Otherwise a new value holding only the coerced payload is returned. Null
     * input, or an exception, which is logged, yields a null payload.
     */
    private QualifiedValue coerceValueToDataType(QualifiedValue value, PropertySet config) {
        DataType dataType = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);

        Object newValue = null;

        // Don't allow UnknownType or Null to go untouched
        if ((value != null) && (value.getValue() != null) &&
            (DataType.getTypeForClass(value.getValue().getClass()) == dataType)) {
            return value;
        }

        try {
            Class<?> newClazz = dataType.getJavaType();
            Object oldValue = (value != null ? value.getValue() : null);

            if (oldValue != null) {
                newValue = newClazz.isArray()
                    ? coerceToArray(oldValue, newClazz)
                    : coerceToScalar(oldValue, newClazz);
            }
        } catch (Exception e) {
            logger.warnf("Error coercing value for %s", dataType, e);
        }

        return new BasicQualifiedValue(newValue);
    }

    /**
     * An array source is reduced to its first element. Any coercion failure, including an empty
     * array, gives the init value for the class.
     */
    private Object coerceToScalar(Object oldValue, Class<?> newClazz) {
        Object newValue;
        if (!oldValue.getClass().isArray()) {
            try {
                newValue = TypeUtilities.coerce(oldValue, newClazz);
            } catch (Exception ignored) {
                newValue = TypeUtilities.getInitValueForClass(newClazz);
            }
        } else {
            try {
                newValue = TypeUtilities.coerce(Array.get(oldValue, 0), newClazz);
            } catch (Exception ignored) {
                newValue = TypeUtilities.getInitValueForClass(newClazz);
            }
        }
        return newValue;
    }

}
