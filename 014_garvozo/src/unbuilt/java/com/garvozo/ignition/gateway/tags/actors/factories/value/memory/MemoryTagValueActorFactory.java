/*
 * Creates value actors for the "memory" tag type, whose value lives in the actor and is saved back
 * into the tag's Value property. The create method starts from the saved Value with a refreshed
 * timestamp, or from a null Good default, and builds a MemoryTagValueActor that publishes it at
 * once. On reconfiguration the actor either converts the old value to a changed data type or
 * republishes an edited value. Writes replace the value whole, or change it through a SubIndex on
 * a copy. Either way they go through updateValue, which publishes and, unless the Value property
 * is dynamic, persists. Subclasses can supply another type id, default value, actor or last
 * configured value.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.memory;

import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractTagTypeValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractValueGeneratingActor;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class MemoryTagValueActorFactory extends AbstractTagTypeValueActorFactory {

    public MemoryTagValueActorFactory() {
        super("memory");
    }

    protected MemoryTagValueActorFactory(String typeId) {
        super(typeId);
    }

    /**
     * Reads the Value property through PropertyUtils, which takes into account that the property
     * may be bound.
     */
    public QualifiedValue getBrowseValue(PropertySet config) {
        return PropertyUtils.getPotentiallyBoundDisplayValue(config, WellKnownTagProps.Value);
    }

    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        properties.add(WellKnownTagProps.Value);
    }

    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        super.configureTagModel(model);

        // Declares Value as a property that depends on ValueSource being this factory's type id.
        model.addDependantProperties(WellKnownTagProps.ValueSource, getTagTypeId(),
            Arrays.asList(
                WellKnownTagProps.Value
            )
        );
    }

    /**
     * Memory tags need no gateway-level resources, so startup and shutdown do nothing.
     */
    @Override
    public void startup(GatewayContext gwContext) {

    }

    @Override
    public void shutdown() {

    }

    /**
     * A null value with Good quality; used when the tag has no saved value.
     */
    protected QualifiedValue getDefaultValue() {
        return new BasicQualifiedValue(null, QualityCode.Good);
    }

    public TagActor create(NodeContext context, PropertySet config) {
        QualifiedValue v = config.get(WellKnownTagProps.Value);
        if (v == null) {
            //no saved value, start from the default value
            v = getDefaultValue();
        } else {
            //update the timestamp if it is a saved value
            v = BasicQualifiedValue.updateTimestamp(v);
        }

        // Persistence is turned off when the Value property is dynamic, so such a tag's writes
        // stay in memory only.
        return instantiateActor(context, v, !context.isPropertyDynamic(WellKnownTagProps.Value));
    }


    /**
     * Instantiates the actor
     * @param context the node context
     * @param value the value to use for the actor
     * @param persistent true if writes/value changes should be persisted (for a dynamic tag, this would be false)
     * @return the actor
     */
    protected TagActor instantiateActor(NodeContext context, QualifiedValue value, boolean persistent) {
        return new MemoryTagValueActor(value, persistent);
    }

    protected class MemoryTagValueActor extends AbstractValueGeneratingActor {
        boolean persistValue;
        /**
         * Remembers whether the Value property was in extended form at the last configuration, to
         * detect a switch back to legacy form.
         */
        private Boolean wasExtended = false;
        /**
         * Timestamp given to values republished from configuration; updateValue keeps it in step
         * with each published value.
         */
        private Date lastModifiedTime;


        public MemoryTagValueActor(QualifiedValue value, boolean persistValue) {
            this.persistValue = persistValue;
            // With a null value nothing is published at construction and the modified time starts
            // at now.
            if (value != null) {
                lastModifiedTime = value.getTimestamp();
                fireValueChange(value);
            } else {
                lastModifiedTime = new Date();
            }

        }

        @Override
        protected LoggerEx getLogger() {
            return MemoryTagValueActorFactory.this.getLogger();
        }


        public boolean isPersistValue() {
            return persistValue;
        }

        public void setPersistValue(boolean persistValue) {
            this.persistValue = persistValue;
        }

        /**
         * Leasing has no effect; the value is held the same way either way.
         */
        @Override
        public void setLeased(boolean isLeased) {

        }

        @Override
        public void initialize(NodeContext context, PropertySet configuration) {
           getLogger().tracef("Initializing memory actor");
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
            getLogger().tracef("Destroying memory actor");

        }

        /**
         * Gets the value we had last attempted to configure.
         * @param config the config
         * @return the last configured value
         */
        protected QualifiedValue getLastConfiguredValue(VersionedPropertySet config) {
            //use the persisted value for a normal tag
            return  config.get(WellKnownTagProps.Value);
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // Configuration this factory does not apply to is rejected by returning false, and
            // nothing is changed.
            if (!MemoryTagValueActorFactory.this.isApplicable(config)) {
                return false;
            }

            boolean valueModified = config.isModified(WellKnownTagProps.Value);
            boolean dataTypeModified = config.isModified(WellKnownTagProps.DataType);

            // Only a data type change on its own, with Value neither edited in the same change nor
            // bound, triggers converting the old value to the new type.
            if (dataTypeModified && !valueModified && !config.isBound(WellKnownTagProps.Value)) {
                //create a default value of that type
                DataType dataType = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);

                Object newValue = null;

                try {

                    Class<?> newClazz = dataType.getJavaType();

                    //get old value and type
                    QualifiedValue oldQV = getLastConfiguredValue(config);
                    Object oldValue = oldQV != null ? oldQV.getValue() : null;

                    // With no old value, newValue stays null and the tag gets a null value of the
                    // new type.
                    if (oldValue != null) {

                        if (newClazz.isArray()) {
                            Class<?> componentType = newClazz.getComponentType();

                            //try to make the values fit into a new array of the component type
                            if (!oldValue.getClass().isArray()) {
                                // A single value going to an array type becomes a one-element
                                // array; for example 5 going to an array type gives [5], or the
                                // component type's initial value if coercion fails.
                                newValue = Array.newInstance(componentType, 1);
                                try {
                                    Array.set(newValue, 0, TypeUtilities.coerce(oldValue, componentType));
                                } catch (Throwable t) {
                                    Array.set(newValue, 0, TypeUtilities.getInitValueForClass(componentType));
                                }
                            } else {
                                //coerce the entire array to the component type
                                try {
                                    // Arrays are coerced element by element; if any element fails,
                                    // the whole result becomes a one-element array holding the
                                    // initial value.
                                    int length = Array.getLength(oldValue);
                                    newValue = Array.newInstance(componentType, length);
                                    for (int i = 0; i < length; i++) {
                                        Array.set(newValue, i, TypeUtilities.coerce(Array.get(oldValue, i), componentType));
                                    }
                                } catch (Throwable t) {
                                    newValue = Array.newInstance(componentType, 1);
                                    Array.set(newValue, 0, TypeUtilities.getInitValueForClass(componentType));
                                }
                            }
                        } else {
                            //new type is a primitive
                            if (!oldValue.getClass().isArray()) {
                                //old type is primitive too, try to coerce the old value into the new type
                                try {
                                    // Scalar to scalar: coerce directly, falling back to the new
                                    // class's initial value.
                                    newValue = TypeUtilities.coerce(oldValue, newClazz);
                                } catch (Throwable t) {
                                    newValue = TypeUtilities.getInitValueForClass(newClazz);
                                }
                            } else {
                                //old type was an array, but we are going to non-array primitive
                                //just take the first element from the array
                                try {
                                    // Only the first element survives; an empty array throws here
                                    // and yields the initial value instead.
                                    newValue = TypeUtilities.coerce(Array.get(oldValue, 0), newClazz);
                                } catch (Throwable t) {
                                    newValue = TypeUtilities.getInitValueForClass(newClazz);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // On an unexpected failure newValue keeps whatever was assigned before it, or
                    // null, and processing continues with that.
                    getLogger().warnf("Error creating default value for %s",dataType,e);
                }

                //update the new value
                BasicQualifiedValue value = new BasicQualifiedValue(newValue);
                // The converted value is written into the configuration and then published with
                // force and persisted.
                config.set(WellKnownTagProps.Value, value);
                updateValue(context, value, true);
            } else if (valueModified) {
                //if the value is modified and the last modified timestamp transitioned from extended back to legacy
                //that means the user entered a legacy value on the client and we should timestamp it
                boolean isExtended = config.isExtended(WellKnownTagProps.Value);
                // A switch from extended back to legacy form means the value was edited without a
                // timestamp, so it is stamped with now; otherwise the previous modified time is
                // reused.
                if (wasExtended && !isExtended) {
                    lastModifiedTime = new Date();
                }
                wasExtended = isExtended;
                QualifiedValue value = BasicQualifiedValue.fromObject(config.get(WellKnownTagProps.Value));
                // Publishes the configured value and quality but with the tracked modified time
                // rather than any timestamp in the configuration.
                fireValueChange(new BasicQualifiedValue(value.getValue(), value.getQuality(), lastModifiedTime));
            }

            return true;
        }

        @Override
        public Object processWrite(NodeContext context, CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex) {

            // Dynamic values are read-only here; the future is completed with a Bad_ReadOnly
            // quality and nothing is stored.
            if (context.isPropertyDynamic(WellKnownTagProps.Value)) {
                cf.complete(QualityCode.Bad_ReadOnly.derive("The specified value is dynamic and cannot be written."));
            } else if (subIndex.isPresent()) {

                // Sub-index writes change part of the current published value, so a good-quality
                // value must already exist.
                QualifiedValue qv = getLastPublishedValue();

                SubIndex si = subIndex.get();
                QualityCode res;

                //if there is no value, we can not write.
                //if there is a value, it must be of good quality.
                //Subindex writes don't recover bad qualities for us

                if (qv != null && qv.getQuality().isGood()) {
                    try {
                        // The copy lets the SubIndex change it without touching the value already
                        // published; only arrays and document elements are copied.
                        qv = cloneObject(qv);
                        res = si.updateValue(qv, value);
                    } catch (IllegalArgumentException e) {
                        res = QualityCode.Error_Exception.derive(e.getMessage());
                    }
                } else {
                    res = QualityCode.Bad.derive("Value not present or bad quality.");
                }


                // Only a good result is published, forced, and persisted; otherwise just the
                // quality is reported.
                if (res.isGood()) {
                    updateValue(context, qv, true);
                }
                cf.complete(res);
            } else {
                QualifiedValue v = BasicQualifiedValue.fromObject(value);
                // A write stamped in the future has its timestamp reset through updateTimestamp.
                if (v.getTimestamp().getTime() > System.currentTimeMillis()) {
                    v = BasicQualifiedValue.updateTimestamp(v);
                }
                // Whole-value writes are published without force, unlike configuration and
                // sub-index changes.
                updateValue(context, v, false);
                cf.complete(QualityCode.Good);
            }

            // Every branch returns the sentinel; the actual outcome is reported only through the
            // future.
            return WRITE_HANDLED_SENTINEL;

        }

        /**
         * Returns a new qualified value only for arrays and document elements, keeping quality and
         * timestamp; any other value is returned as the same object.
         */
        private QualifiedValue cloneObject(QualifiedValue value) {
            Object coreVal = BasicQualifiedValue.unwrap(value);

            if (coreVal != null && coreVal.getClass().isArray()) {
                return new BasicQualifiedValue(CloneUtil.cloneArray(coreVal), value.getQuality(), value.getTimestamp());
            } else if (coreVal instanceof DocumentElement) {
                return new BasicQualifiedValue(((DocumentElement) coreVal).deepCopy(), value.getQuality(), value.getTimestamp());
            } else {
                return value;
            }
        }

        protected void updateValue(NodeContext context, QualifiedValue v, boolean force) {
            // Keeps the modified time in step with what was last published, so later configuration
            // republishes reuse it.
            lastModifiedTime = v.getTimestamp();

            fireValueChange(v, force);
            // Values are saved to the Value property only for persistent actors and when a context
            // is given.
            if (persistValue && context != null) {
                context.persistProperty(WellKnownTagProps.Value, v);
            }
        }

        @Override
        public String toString() {
            return String.format("MemoryTag[%s]", getLastPublishedValue());
        }
    }
}
