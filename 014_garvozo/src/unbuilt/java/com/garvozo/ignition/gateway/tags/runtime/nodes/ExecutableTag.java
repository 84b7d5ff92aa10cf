package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicVersionedPropertySet;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.QualifiedValueListener;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.actors.factories.scripting.EventScriptActor;
import com.garvozo.ignition.gateway.tags.actors.factories.value.ErrorValueActor;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ActorManagementFactory;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.ValueGeneratingActor;
import com.garvozo.ignition.gateway.tags.evaluation.WriteProcessor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;

/**
 * Base implementation of a concrete tag object whose value is produced and processed by a chain of tag actors.
 */
public class ExecutableTag extends BasicTagDefinition implements QualifiedValueListener, NodeContext {
    
    private static final LoggerEx ACTOR_CFG_LOGGER = TagLoggers.EXEC_CORE;
    private static final LoggerEx VALUE_LOGGER = TagLoggers.EXEC_VALUES;
    
    /* Tag Actors in priority order; the first actor is the value generator. */
    AtomicReference<TagActor[]> tagActors = new AtomicReference<>();
    
    private volatile QualifiedValue value = null;
    private volatile long lastGoodTs = 0L;
    
    public ExecutableTag(NodeId id, GatewayProviderContext context) {
        super(id, context);
        
        configureInvalidActor(QualityCode.Uncertain_InitialValue);
    }

    @Override
    protected QualifiedValue getDisplayValue() {
        return getNonNullValue();
    }
    
    /**
     * Returns the current cached value for this tag, synchronized on the property manager. If there is no current
     * value, returns an "Initial Value" quality as opposed to null.
     */
    protected QualifiedValue getNonNullValue() {
        QualifiedValue value;
        synchronized (propertyManager) {
            // derive gives each caller a fresh initial value instead of the shared constant.
            value = (this.value == null) ? QualifiedValue.INITIAL_VALUE.derive() : this.value;
        }
        return value;
    }

    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        // Value, quality and timestamp come from one snapshot under the lock, so they always
        // belong together.
        synchronized (propertyManager) {
            QualifiedValue v = getNonNullValue();
            if (WellKnownTagProps.Value.equals(prop))
                return (T) v;
            else if (WellKnownTagProps.Quality.equals(prop))
                return (T) v.getQuality();
            else if (WellKnownTagProps.Timestamp.equals(prop))
                return (T) v.getTimestamp();
        }
        
        return super.getPropertyValue(prop);
    }

    /**
     * A browsable child property is any property that is considered "simple" (object, string, qualified value, some
     * primitive type) or isn't a model property. Value, quality and timestamp are always included.
     */
    @Override
    protected Collection<Property<?>> getBrowsableProperties() {
        ConfigurationPropertyModel propModel = getProviderContext().getConfigPropertyModel();
        List<Property<?>> props = propModel.getApplicableProperties(getPropertyModel());
        Set<Property<?>> ret = new HashSet<>();
        for (Property<?> p : props) {
            if (Object.class == p.getType() ||
                String.class == p.getType() ||
                QualifiedValue.class == p.getType() ||
                TypeUtilities.hasPrimitiveType(p.getType()) ||
                !propModel.isModelProperty(p))
            {
                ret.add(p);
            }
        }

        ret.add(WellKnownTagProps.Value);
        ret.add(WellKnownTagProps.Quality);
        ret.add(WellKnownTagProps.Timestamp);
        
        return ret;
    }

    /**
     * Adds the browse info of any browsable actors after the regular browse results.
     */
    @Override
    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int givenOffset,
                                  AtomicInteger currentOffset) {
        QualityCode q = super.browse(results, filter, givenOffset, currentOffset);
        
        // Actor children are only added after the base browse completed well; a bad quality is
        // returned at once without them.
        if (! q.isGood())
            return q;
        
        TagActor[] actors = tagActors.get();
        if (actors != null) {
            for (TagActor a : actors) {
                if (a instanceof BrowsableNode) {
                    BrowsableNode bn = (BrowsableNode) a;
                    NodeDescription info = bn.getBrowseInfo();
                    if (info != null)
                        results.add(info);
                }
            }
        }

        return QualityCode.Good;
    }
    
    protected void addBrowseProperty(List<NodeDescription> results, Property<?> prop) {
        results.add(NodeDescription.property(prop, getPropertyQualifiedValue(prop)));
    }
    
    /**
     * Looks up a browsable actor by name, falling back to the default child lookup.
     */
    @Override
    public Node getChildNode(String name) {
        TagActor[] actors = tagActors.get();
        if (actors != null) {
            for (TagActor a : actors) {
                if (a instanceof BrowsableNode &&
                    TypeUtilities.equalsIgnoreCase(name, ((BrowsableNode) a).getBrowseInfo().getName())) {
                    return (Node) a;
                }
            }
        }

        return super.getChildNode(name);
    }
    
    /**
     * Returns {@link TagObjectType#AtomicTag}
     */
    @NotNull
    @Override
    public TagObjectType getCoreType() {
        return TagObjectType.AtomicTag;
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        
        PropertySet config = getPropertyModel();
        
        // Configure the builder
        builder.subTypeId(config.getOrDefault(WellKnownTagProps.ValueSource))
            .dataType(config.getOrDefault(WellKnownTagProps.DataType))
            .value(getNonNullValue())
            .displayFormat(config.getOrDefault(WellKnownTagProps.FormatString));

        applySecurityAttributes(builder);

        TagActor[] actors = tagActors.get();

        if (actors != null) {
            for (TagActor a : actors) {
                a.addBrowseTraits(builder);
            }
        }
    }

    protected void manageActor(TagActor a, boolean destroy, ShutdownReason reason) {
        if (destroy) {
            logger.tracef("[%s] Destroying actor '%s' (type=%s), reason: %s'",
                getId(), a.actorClassification(), a.getClass().getSimpleName(), reason);
            if (a instanceof ValueGeneratingActor)
                ((ValueGeneratingActor) a).setListener(null);         // Don't receive updates from this actor
            a.destroy(getNodeContext(), reason);
        }
        else {
            logger.tracef("[%s] Activating actor '%s' (type=%s)",
                getId(), a.actorClassification(), a.getClass().getSimpleName());
            a.initialize(getNodeContext(), getPropertyModel());

            // Actor child nodes are only subscribed while the tag is started, and only when they
            // have browse info to give a child path.
            if (isStarted() && a instanceof BrowsableNode) {
                BrowsableNode bn = (BrowsableNode) a;
                NodeDescription info = bn.getBrowseInfo();

                if (info != null) {
                    TagPath actorPath = getPath().getChildPath(info.getName());
                    getProviderContext().getSubscriptionManager().register(actorPath, bn);
                }
            }
        }
    }

    @Nonnull
    protected DataType getDataType() {
        // A missing data type is treated as Int4.
        return getPropertyModel().getNonNull(WellKnownTagProps.DataType, DataType.Int4);
    }

    /**
     * Attempt to coerce the qualified value into the type specified by the 'data type' configuration property.
     * If {@code checkComponentType} is set, the value is coerced to the component type of the data type instead.
     * <p>
     * If the value is not coercible, it should set the value to null and set a corresponding (bad) quality code.
     */
    protected QualifiedValue coerceAndCheck(QualifiedValue incoming, boolean checkComponentType) {
        QualifiedValue coercedValue;
        
        try {
            // A null value becomes a null value with Uncertain quality, so coercion never sees a
            // null value object.
            if (incoming == null) 
                incoming = new BasicQualifiedValue(null, QualityCode.Uncertain);

            DataType dType = getDataType();

            // Convert/wrap Dataset if necessary
            if (!checkComponentType && incoming.getValue() != null && dType == DataType.DataSet) {
                if (incoming.getValue() instanceof Dataset &&
                    !(incoming.getValue() instanceof BasicDataset)) {
                    incoming = new BasicQualifiedValue(new BasicDataset((Dataset) incoming.getValue()),
                        incoming.getQuality(), incoming.getTimestamp());
                }
                else if (incoming.getValue() instanceof DatasetUtilities.PyDataSet) {
                    incoming = new BasicQualifiedValue(
                        new BasicDataset(DatasetUtilities.toDataSet(((DatasetUtilities.PyDataSet) incoming.getValue()))),
                        incoming.getQuality(), incoming.getTimestamp());
                }
            }

            // Dataset and Document values have no usable array component type, so a sub-indexed
            // write to them passes through uncoerced and the sub-index handles the element.
            if (checkComponentType && (dType == DataType.DataSet || dType == DataType.Document)) {
                return incoming;
            }

            try {
                Class<?> type = dType.getJavaType();
                if (checkComponentType) {
                    type = type.getComponentType();
                }

                Object incomingValue = incoming.getValue();
                // JSON primitives are unwrapped to plain Java values first so that, for example, a
                // JSON number 5 coerces like an Integer rather than failing as an unknown object.
                if (incomingValue instanceof JsonPrimitive) {
                    incomingValue = JsonUtilities.json2Java(((JsonElement) incomingValue));
                }

                coercedValue = new BasicQualifiedValue(TypeUtilities.coerceNullSafe(incomingValue, type), incoming.getQuality(), incoming.getTimestamp());
            }
            catch (ClassCastException cce) {
                logger.tracef("[%s] Error coercing tag value.", getPath(), cce);
                coercedValue = new BasicQualifiedValue(null,
                    QualityCode.Error_TypeConversion.derive(cce.getMessage()));
            }
            
            // Check for infinite values if the tag is a float type.
            Object cvVal = coercedValue.getValue();
            
            // A Float-class tag never publishes Infinity or NaN; such a value becomes null with a
            // type conversion error, even when coercion itself succeeded.
            if (cvVal != null && getDataType().getTypeClass() == DataTypeClass.Float && (
                Double.isInfinite(TypeUtilities.toDouble(cvVal)) || Double.isNaN(TypeUtilities.toDouble(cvVal)))) {
                coercedValue = new BasicQualifiedValue(null,
                    QualityCode.Error_TypeConversion.derive("Invalid value: Tag value is Infinity or NaN."));
            }
        }
        catch (ClassCastException e) {
            coercedValue = new BasicQualifiedValue(null,
                QualityCode.Error_TypeConversion.derive(String.format(
                    "Unable to convert the incoming value [%s] to the datatype of the tag [%s]."
                , (incoming == null) ? null : TypeUtilities.toString(incoming.getValue())
                , getDataType()
            )));
            logger.debugf("[%s] Error coercing tag value", getId(), e);
        }
        
        return coercedValue;
    }
    
    /**
     * Detects and annotates a value that occurred at the wrong time. "Wrong" is defined by the lastGoodTs value.
     * Only applies when the provider allows backfill.
     */
    protected QualifiedValue detectBackfill(QualifiedValue value) {
        if (getProviderContext().allowBackfill() && value.getQuality().isGood()) {
            long thisTime = value.getTimestamp().getTime();
            
            // Only good values at or after the newest good timestamp advance lastGoodTs; an older
            // good value is marked Good_Backfill and leaves the watermark unchanged. Example: with
            // lastGoodTs at 1000, a value stamped 900 becomes backfill and one stamped 1200 moves
            // the watermark to 1200.
            if (thisTime < lastGoodTs) {
                value = new BasicQualifiedValue(value.getValue(), QualityCode.Good_Backfill,
                    value.getTimestamp());
            }
            else {
                lastGoodTs = thisTime;
            }
        }
        return value;
    }
    
    /**
     * Notification that the last result of a source tag has changed.
     */
    @Override
    public void valueChanged(QualifiedValue rawValue) {
        try (LoggerEx.MDCClosable ignored = logger.mdcPutClosable("tag", getName())) {
            // Acquire any lock required, then notify listeners.

            QualifiedValue prevValue = null;        // Capture previous value only if the actor chain succeeds.
            // Position 0 is the value generator that produced rawValue, so processing starts at
            // position 1.
            int actorPos = 1;
            boolean qualChanged = false;
            QualifiedValue processed;
            TagActor[] actors;
            boolean isBackfill = false;

            synchronized (propertyManager) {
                processed = detectBackfill(coerceAndCheck(rawValue, false));
                isBackfill = processed.getQuality().is(QualityCode.Good_Backfill);

                actors = tagActors.get();

                if (actors == null) {
                    getLogger().tracef("[%s] Received value on tag with no actors. value=%s, path=%s", getId(), rawValue, getPath());
                    return;
                }
                
                // Run until the first observer actor
                for (; actorPos < actors.length; actorPos++) {
                    // A null from any actor stops the chain; the value is then neither stored nor
                    // passed to observers.
                    if (processed == null)
                        break;
                    if (actors[actorPos].actorClassification().isObserver())
                        break;

                    processed = actors[actorPos].processValue(processed);
                }

                VALUE_LOGGER.tracef("Value changed, raw: %s, processed: %s", rawValue, processed);

                // We will continue processing only if the actor chain successfully completed
                if (processed != null && !isBackfill) {
                    qualChanged = this.value == null ||
                        !this.value.getQuality().equals(processed.getQuality());

                    // prevValue stays null unless the new value is stored, and it can also be null
                    // on the first value, which observers treat as an initial change.
                    prevValue = value;      // this can be null
                    QualifiedValue current = processed;
                    this.value = processed;
                    dispatchPropSubscription(WellKnownTagProps.Value);
                }
            }
            // Called outside the lock so slow observers or scripts cannot block readers of the
            // cached value. When the chain produced null it does nothing.
            processValueThroughObservers(processed, prevValue, actors, actorPos, isBackfill, qualChanged);
        } catch (Exception e) {
            getLogger().errorf("Error processing tag value change.", e);
        }
    }

    protected void processValueThroughObservers(QualifiedValue processed, QualifiedValue prevValue, TagActor[] actors, int actorPos, boolean isBackfill, boolean qualChanged) {
        // Run through the rest of the actor chain if any.
        if (processed != null && isActive() && actors != null) {
            for (; actorPos < actors.length; actorPos++) {
                if (processed == null) {
                    break;
                }
                processed = actors[actorPos].processValue(processed);
            }

            // Notify any even change listeners that there was a value change
            if (! isBackfill) {
                // A change counts as initial when there is no previous value or the previous one
                // still has the initial-value quality, which forces the value change event even if
                // values are equal.
                boolean isInitial = prevValue == null || prevValue.getQuality().is(QualityCode.Uncertain_InitialValue);
                maybeDispatchValueChange(prevValue, processed, isInitial);
                if (qualChanged)
                    dispatchScriptEvent(CommonTagScripts.QUALITY_CHANGE.getId(), prevValue, processed, isInitial);

                // Legacy event name
                dispatchScriptEvent(CommonTagScripts.LEGACY_VALUE_CHANGE.getId(), prevValue, processed, isInitial);
            }
        }
        else if (processed != null) {
            VALUE_LOGGER.tracef("Value change (%s) not processed fully due to non-active redundancy state.",
                processed);
        }
    }
    
    /**
     * Write an object to this tag.
     * The value is wrapped as a {@link QualifiedValue} and coerced to the tag's data type (or its component type
     * when a {@link SubIndex} is given), then passed through the write-processing actors in reverse order.
     * <p>
     * If an actor handles the write, it completes the future.
     * <p>
     * If no actor processes the value, then the code will be marked as "Bad_Unsupported".
     */
    @Override
    public void write(CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex) {
        try {
            QualifiedValue req = BasicQualifiedValue.fromObject(value);
            QualifiedValue qv = coerceAndCheck(req, subIndex.isPresent());
            
            // A coercion failure aborts the write only if the bad quality came from coercion; a
            // request that already carried that same quality is still passed on to the actors.
            if (!qv.getQuality().isGood() && !req.getQuality().is(qv.getQuality())) {
                getLogger().debugf("[%s] Tag write failed due to coercion quality of '%s'", getPath(), qv.getQuality());
                cf.complete(qv.getQuality());
                return;
            }

            Object writeVal = qv;
            TagActor[] actors = tagActors.get();

            // Process the tag actor chain in the reverse order.
            for (int i = actors.length - 1; i >= 0; i--) {
                if (actors[i] instanceof WriteProcessor) {
                    writeVal = ((WriteProcessor) actors[i]).processWrite(
                        getNodeContext(), cf, security, writeVal, subIndex);
                    // An actor finishes the write either by completing the future or by returning
                    // the handled sentinel; in both cases no earlier actor sees the write.
                    if (cf.isDone() || writeVal == WriteProcessor.WRITE_HANDLED_SENTINEL) {
                        getLogger().tracef("Finishing write due to action by actor '%s'",
                            actors[i].actorClassification());

                        return;
                    }
                }
            }

            getLogger().debugf("Write failed, no actor processed the value.");
            cf.complete(QualityCode.Bad_Unsupported);
        } catch (Exception e) {
            String msg = String.format("Error writing to tag '%s': %s", getPath(), e.getMessage());
            logger.debug(msg, e);
            cf.complete(QualityCode.Error_Exception.derive(msg));
        }
    }
    
    @Override
    protected void deactivate(ShutdownReason reason) {
        // On Restart the tag is left without actors instead of getting an error value actor, since
        // actors are expected to be rebuilt.
        destroyActors(reason, reason != ShutdownReason.Restart);
        super.deactivate(reason);
    }
    
    protected void destroyActors(ShutdownReason reason, boolean installBadQuality) {
        QualityCode qc = QualityCode.Uncertain;
        // getAndSet clears the actor array before destroying, so concurrent readers see either the
        // old actors or none, never destroyed ones.
        TagActor[] actors = tagActors.getAndSet(null);

        if (actors != null) {
            Arrays.stream(actors).forEach(a -> manageActor(a, true, reason));

            // The quality reflects the shutdown reason: Deleted gives Bad_NotFound, Invalid gives
            // Error_Configuration, and anything else Uncertain. With no actors it stays Uncertain.
            switch (reason) {
                case Deleted: {
                    qc = QualityCode.Bad_NotFound;
                    break;
                }

                case Invalid: {
                    qc = QualityCode.Error_Configuration;
                    break;
                }
                
                default:
                {
                    qc = QualityCode.Uncertain;
                }
            }
        }

        // The license slot is released on every destroy, even when there were no actors.
        if (getProviderContext() != null) {
            getProviderContext().getLicenseManager().unregisterTag(getId());
        }

        if (installBadQuality) {
            configureInvalidActor(qc);
        }
    }
    
    public void onRedundancyActive() {
        try (LoggerEx.MDCClosable ignored = logger.mdcPutClosable("tag", getName())) {
            int actorPos = 0;
            QualifiedValue v;
            TagActor[] actors;

            synchronized (propertyManager) {
                v = value;
                actors = tagActors.get();

                // Finds the first observer position under the lock so that the cached value and
                // actor array are a consistent pair.
                for (; actors != null && actorPos < actors.length; actorPos++) {
                    if (actors[actorPos].actorClassification().isObserver())
                        break;
                }
            }

            if (actors != null && actorPos < actors.length) {
                // Replays the cached value to the observers as a quality change with no previous
                // value, so it counts as an initial event; if no value was cached yet nothing is
                // dispatched.
                processValueThroughObservers(v, null, actors, actorPos, false, true);
            }
        } catch (Exception e) {
            getLogger().errorf("Error processing tag value after redundancy activation.", e);
        }
    }
    
    /**
     * Returns null if there is no actor currently at the given position.
     * @param existing  The existing actors being processed.
     * @param pos       The position where to check for an existing value.
     */
    protected TagActor getExisting(TagActor[] existing, int pos) {
        // Tolerates a null array and positions past the end, which the configuration loop relies
        // on when it steps beyond the existing actors.
        return existing != null && existing.length > pos ? existing[pos] : null;
    }
    
    @Override
    protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        super.applyPropertyChangesToTag(props);
        
        VersionedPropertySet versionedConfig = new BasicVersionedPropertySet(getPropertyModel(), props);
        configureActors(versionedConfig);
    }
    
    /**
     * Extracts the value-generating actor from the list of actors.
     */
    protected ValueGeneratingActor getValueGenerator() {
        TagActor[] actors = tagActors.get();
        // Relies on the rule that position 0 always holds a value generating actor;
        // configureActors and configureInvalidActor keep that rule.
        return (actors != null && actors.length > 0) ? (ValueGeneratingActor) actors[0] : null;
    }
    
    protected void configureInvalidActor(QualityCode code) {
        logger.debugf("[%s] Configuring value actor for invalid tag.", getId());
        // The error actor becomes the sole actor and the tag listens to it, so the tag still
        // reports a value with the given quality instead of none.
        TagActor[] actors = new TagActor[] {new ErrorValueActor(code)};
        tagActors.set(actors);
        ((ValueGeneratingActor) actors[0]).setListener(this);
        manageActor(actors[0], false, null);
    }
    
    protected boolean shouldRebuildActors(VersionedPropertySet versionedSet) {
        TagActor[] actors = tagActors.get();
        // Changes to enabled state or data type, or a tag currently in the error state, force all
        // actors to be recreated instead of reconfigured one by one.
        return actors == null || actors[0] instanceof ErrorValueActor ||
            PropertyUtils.anyModified(versionedSet, new Property[] {
                WellKnownTagProps.Enabled,
                RuntimeTagProps.ParentEnabled,
                WellKnownTagProps.DataType
            });
    }

    protected void configureActors(VersionedPropertySet versionedConfig) {
        int newActorsCnt = 0;
        int updatedActorsCnt = 0;
        int removedActorsCnt = 0;
        
        try {
            boolean fullRebuild = shouldRebuildActors(versionedConfig);

            if (fullRebuild) {
                ACTOR_CFG_LOGGER.tracef("[%s] Will rebuild all actors.", getId());
                // Actors are destroyed without installing an error actor, because one of the
                // branches below installs the final actors.
                destroyActors(ShutdownReason.Normal, false);
            }

            // The checks run in order: duplicate definition, missing provider context, disabled,
            // then license; each one installs an error actor with its own quality and stops.
            if (getValidityState() == ValidityState.DUPLICATE_TAG) {
                ACTOR_CFG_LOGGER.debugf("[%s] Tag is permanently invalid.", getId());
                configureInvalidActor(QualityCode.Error_Configuration.derive("Duplicate tag definition."));
                return;
            }
            else if (getNodeContext().getProviderContext() == null) {
                ACTOR_CFG_LOGGER.debugf("[%s] Tag does not have a valid provider context. ", getId());
                configureInvalidActor(QualityCode.Bad_Unsupported.derive("Tag is not started, or is not valid."));
                return;
            }
            else if (!shouldBeEnabled(versionedConfig)) {
                ACTOR_CFG_LOGGER.tracef("[%s] Tag is disabled. Reason: %s",
                    getId(), versionedConfig.getNonNull(WellKnownTagProps.Enabled, true) ? "Parent Disabled" : "Tag Config");
                configureInvalidActor(QualityCode.Bad_Disabled);
                
                // The license slot is only released when the tag itself was just disabled, not
                // when only a parent was disabled.
                if (versionedConfig.isModified(WellKnownTagProps.Enabled)) {
                    ((GatewayProviderContext) getNodeContext().getProviderContext()).getLicenseManager().unregisterTag(getId());
                }
                
                return;
            }
            
            boolean result = ((GatewayProviderContext) getNodeContext().getProviderContext()).getLicenseManager().registerTag(getId());

            // A refused license registration leaves the tag with a Bad_LicenseExceeded error actor
            // and creates no real actors.
            if (!result) {
                configureInvalidActor(QualityCode.Bad_LicenseExceeded);
                return;
            }

            TagActor[] actors = tagActors.get();
            List<TagActor> newActors = new ArrayList<>();

            // unity stays true only when every existing actor was reused in place; any removal,
            // creation or error actor means a new array must be published.
            boolean unity = true;    // we presume no changes should be made (will disqualify later).
            // a is the cursor into the old actor array and only moves forward, so old actors are
            // matched to classifications in position order.
            int a = 0;
            boolean scriptsChanged = false;
            
            ActorManagementFactory registry = getNodeContext().getProviderContext().getActorFactory();

            List<ActorClassification> affectedClassifications = fullRebuild ?
                registry.getClassifications() :
                registry.getAffectedClassifications(versionedConfig);
            
            // Both the classification list and the old actors are in ascending position order, so
            // this works as a merge of two sorted lists.
            for (ActorClassification cF : affectedClassifications) {
                TagActor actor = getExisting(actors, a);

                // Remove actors which are not registered with the management factory
                while (actor != null && !registry.isValidType(actor)) {
                    ACTOR_CFG_LOGGER.tracef("[%s] Deactivating actor type '%s', no longer a registered type",
                        getId(), actor);
                    manageActor(actor, true, ShutdownReason.Normal);
                    unity = false;
                    actor = getExisting(actors, ++a);
                    removedActorsCnt++;
                }

                // Seek to the actor with the right classification
                while (actor != null && actor.actorClassification().getPosition() < cF.getPosition()) {
                    // Actors positioned before the current classification are kept with a no-action configuration.
                    actor.noActionConfiguration();
                    newActors.add(actor);
                    actor = getExisting(actors, ++a);
                }

                if (actor != null) {
                    // If we found the actor in our list, check if it expects the same classification. If yes, configure it
                    if (actor.actorClassification().equals(cF)) {
                        a++;
                        // A false result means the actor cannot absorb the new configuration and
                        // is replaced by a freshly created actor of the same classification.
                        if (!actor.attemptConfiguration(this, versionedConfig)) {
                            // Remove this actor. Typically this occurs when the actor needs to be completely replaced
                            ACTOR_CFG_LOGGER.tracef("[%s] [%s] Actor will be reloaded due to configuration changes",
                                getId(), actor);
                            manageActor(actor, true, ShutdownReason.AttemptConfiguration);
                            // attempt to create a new actor of the current classification
                            actor = null;
                            unity = false;
                            removedActorsCnt++;
                        }
                        else {
                            updatedActorsCnt++;
                            ACTOR_CFG_LOGGER.tracef("[%s] [%s] Actor updated successfully",
                                getId(), actor);
                            newActors.add(actor);
                        }
                    }
                    else
                        actor = null;   // Don't increment 'a' here since we aren't using the actor yet.
                }
                
                // If we were unable to retrieve or reuse an existing actor, then explicitly
                // create one via the registered type
                if (actor == null) {
                    // The factory may return null when this classification does not apply to the
                    // configuration; the classification is then simply left out.
                    actor = registry.createActor(cF, getNodeContext(), getPropertyModel());
                    
                    if (actor != null) {
                        newActorsCnt++;
                        unity = false;
                        manageActor(actor, false, null);
                        newActors.add(actor);
                        if (actor instanceof EventScriptActor) {
                            scriptsChanged = true;
                        }
                        ACTOR_CFG_LOGGER.tracef("[%s] [%s] Actor created", getId(), actor);
                    }
                }
            }
            
            // Give any leftover actors a no-action configuration.
            if (actors != null) {
                for (int i = a; i < actors.length; i++) {
                    TagActor e = getExisting(actors, i);
                    if (e != null)
                        e.noActionConfiguration();
                }
            }
            
            // The first actor must be a value generator; otherwise an error value actor is installed in front.
            if ((unity && (actors == null || actors.length == 0 || !(actors[0] instanceof ValueGeneratingActor))) ||
                (!unity && (newActors.isEmpty() || !(newActors.get(0) instanceof ValueGeneratingActor)))) {
                ACTOR_CFG_LOGGER.debugf(
                    "Tag '%s' [eid=%s] does not have a valid value configuration.",
                    getNodeContext().getPath(), getId());
                newActors.add(0, new ErrorValueActor(QualifiedValue.CONFIG_ERROR.derive()));
                unity = false;
            }
            
            // Old actors from the cursor onward were not matched and are appended unchanged, so a
            // partial reconfiguration keeps them.
            if (!unity) {
                // The 'a' parameter indicates the first unprocessed position in the list of actors, so the
                // 'leftover' actors are added to the end of the new actor list.
                if (actors != null) {
                    for (int i = a; i < actors.length; i++) {
                        newActors.add(actors[i]);
                    }
                }

                TagActor[] newArray = new TagActor[newActors.size()];
                actors = newActors.toArray(newArray);
                tagActors.set(actors);
                // Notifies subscribers that the set of child actors changed, so browse results can
                // be refreshed.
                dispatchPropSubscription(RuntimeTagProps.ChildrenConfigurationVersion, System.currentTimeMillis());
            }
            
            ((ValueGeneratingActor) actors[0]).setListener(this);

            // A new script actor gets the current value as an initial event so its scripts see the
            // value; this is skipped while the tag still holds only the initial value.
            if (scriptsChanged) {
                synchronized (propertyManager) {
                    QualifiedValue lastValue = getNonNullValue();

                    if (lastValue != null && !lastValue.getQuality().is(QualityCode.Uncertain_InitialValue))
                        maybeDispatchValueChange(lastValue, lastValue, true);
                }
            }
        }
        catch (Exception e) {
            String path = getPath() != null ? getPath().toStringFull() : "NULL PATH:" + getName();
            // Any failure is only logged, so the tag keeps whatever actors were in place when it
            // happened.
            ACTOR_CFG_LOGGER.errorf("Error configuring tag '%s'", new String[]{path}, e);
        }
        
        if (ACTOR_CFG_LOGGER.isDebugEnabled())
            ACTOR_CFG_LOGGER.debugf("[%s] Configured executable tag for prop changes. " +
                "%d new actors, %d removed actors, %d updated actors for props: %s", 
                getId(), newActorsCnt, removedActorsCnt, updatedActorsCnt, versionedConfig.getModified());
    }

    @Override
    public boolean isPropertyDynamic(Property<?> prop) {
        return getPropertyModel().isBound(prop);
    }
    
    /**
     * The default read operation is to fetch the cached data.
     */
    @Override
    public void read(CompletableFuture<QualifiedValue> cf, SecurityContext security, Optional<SubIndex> subIndex) {
        synchronized (propertyManager) {
            if (subIndex.isPresent()) {
                // A sub-index read needs a non-null value to extract from; otherwise it completes
                // with a bad quality instead of throwing.
                if (value == null || value.getValue() == null)
                    cf.complete(QualifiedValue.BAD.derive("Value is null"));
                else
                    cf.complete(subIndex.get().extractValue(value));
            }
            else
                cf.complete(value);
        }
    }

    @Override
    public void setLeased(boolean value) {
        super.setLeased(value);
        ValueGeneratingActor actor = getValueGenerator();
        if (actor != null)
            actor.setLeased(value);
    }

    protected NodeContext getNodeContext() {
        return this;
    }

    /**
     * Returns an expression parse context configured for this tag, bound to its expression-bindable property model
     * if there is one.
     */
    @Override
    public ExpressionParseContext getExpressionParseContext() {
        
        Optional<PropertyValueSource> model = getExpressionBindablePropertyModel();
        
        return TagReferenceBinder.newTagOrPropertyBinder((ObservablePropertySource) (model.isEmpty() ? null : model.get()),
            getPath(), getProviderContext().getExpressionFunctionFactory());
    }
    
    /**
     * Dispatches a value change script event if this is an initial value or the value has changed.
     * This script call must <strong>not</strong> block for a long period of time.
     * 
     * @param previous  A qualified value representing the previous tag value (it can be null)
     * @param current   A qualified value representing the most recently processed value.
     * @param initial   True if this event represents a change due to an 'initial value' state.
     */
    protected void maybeDispatchValueChange(QualifiedValue previous, QualifiedValue current, boolean initial) {
        if (initial || !TypeUtilities.deepEquals(previous, current, true)) {
            dispatchScriptEvent(CommonTagScripts.VALUE_CHANGE.getId(), previous, current, initial);
        }
    }
    
    /**
     * Dispatches an event from the actor chain.
     * @param params all parameters of the event. Preceding this is the tag reference and tag path.
     */
    @Override
    public void dispatchScriptEvent(String id, Object... params) {
        if (isActive()) {
            TagActor[] actors = tagActors.get();
            // The minimum actor set is a value generator / listener actor. This plus at least one observer-type actor leads to there being at least two actors.
            TagActor maybeScriptActor = actors != null && actors.length >= 2 ? actors[actors.length - 1] : null;
            if (maybeScriptActor instanceof EventScriptActor) {
                ((EventScriptActor)maybeScriptActor).invoke(id, this, getPath(), params);
            }
        }
        else {
            getLogger().tracef("Skipping dispatch of tag event '%s', redundancy is not active.", id);
        }
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        super.sampleDiagnostics(sample);
        QualifiedValue lastValue = getNonNullValue();
        sample.addValue("Last published value", lastValue);
        if (lastValue.getQuality().getDiagnosticMessage() != null) {
            sample.addMessage("Quality Diagnostics", lastValue.getQuality().getDiagnosticMessage(), DiagnosticsSample.DiagnosticLevel.WARN);
        }
        // Loop through the actors and gather information for a diagnostics sample.
        TagActor[] actors = tagActors.get();
        if (actors != null) {
            for (TagActor a : actors) {
                if (a instanceof Diagnosable)
                    ((Diagnosable)a).sampleDiagnostics(sample);
            }
        }
    }
    
    @Override
    public String toString() {
        TagActor[] actors = tagActors.get();
        return String.format("ExecutableTag[name=%s, id=%s, actors=%s, valid=%s]", getName(), getId(), (actors == null) ? "Not Activated" : actors.length, isValid());
    }
}
