/*
 * Runtime atomic tag that holds the current published value and an ordered array of actors, where
 * index 0 is expected to be the value generator, the processing actors come next, and the
 * observers follow from the first actor classified as an observer. A new raw value reaches
 * valueChanged from the generator and is coerced to the tag's data type and checked for backfill.
 * It then passes through the processing actors, is stored under the propertyManager lock, and is
 * handed to the observers outside that lock. Writes run the other way: they are coerced, then
 * offered to WriteProcessor actors from last to first. configureActors rebuilds or merges the
 * actor array on each property change, and installs an ErrorValueActor whenever the tag is a
 * duplicate, disabled, unlicensed or without a value generator.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Constants;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicVersionedPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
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
import com.garvozo.ignition.common.script.builtin.PyDataset;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.QualifiedValueListener;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.aggregation.AlarmMetricsNode;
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
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderLifecycleEvent;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ext.PermissionNode;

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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ExecutableTag extends BasicTagDefinition implements QualifiedValueListener, NodeContext {

    private static final LoggerEx ACTOR_CFG_LOGGER = TagLoggers.EXEC_CORE;
    private static final LoggerEx VALUE_LOGGER = TagLoggers.EXEC_VALUES;

    /**
     * Replaced as a whole array and never changed in place, so each method takes one snapshot with
     * get() and works on that. Null means no actors are active, which is the state destroyActors
     * leaves when it does not install an error actor.
     */
    AtomicReference<TagActor[]> tagActors = new AtomicReference<>();

    /**
     * Null until valueChanged stores the first accepted value, and only assigned while
     * propertyManager is held; readers fall back to a derived INITIAL_VALUE while it is null.
     */
    private volatile QualifiedValue value = null;
    /**
     * Epoch milliseconds of the newest good value seen by detectBackFill; starting at 0 means the
     * first good value with a positive timestamp is never flagged as backfill.
     */
    private volatile long lastGoodTs = 0;

    /**
     * Installing an ErrorValueActor with Uncertain_InitialValue right away gives the tag a value
     * generator, with this tag as its listener, before configureActors has run.
     */
    public ExecutableTag(NodeId id, GatewayProviderContext context) {
        super(id, context);
        configureInvalidActor(QualityCode.Uncertain_InitialValue);
    }

    @Override
    protected QualifiedValue getDisplayValue() {
        return getNonNullValue();
    }


    /**
     * The field is read under the lock and passed through CloneUtil.cloneQualifiedValue after the
     * lock is released; when nothing has been published yet, a freshly derived INITIAL_VALUE is
     * returned, so callers never get null.
     */
    protected QualifiedValue getNonNullValue() {
        QualifiedValue ret;
        synchronized (propertyManager) {
            ret = value;
        }
        return ret == null ? QualifiedValue.INITIAL_VALUE.derive() : CloneUtil.cloneQualifiedValue(ret);
    }

    /**
     * Value, Quality and Timestamp are answered from the live value rather than from the property
     * model; any other property goes to the superclass outside the lock. The casts are unchecked
     * and depend on each property's declared type matching what is returned.
     */
    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        synchronized (propertyManager) {
            if (WellKnownTagProps.Value.equals(prop)) {
                QualifiedValue v = getNonNullValue();
                return (T) v;
            }
            else if (WellKnownTagProps.Quality.equals(prop)) {
                QualifiedValue v = getNonNullValue();
                return (T) v.getQuality();
            }
            else if (WellKnownTagProps.Timestamp.equals(prop)) {
                QualifiedValue v = getNonNullValue();
                return (T) v.getTimestamp();
            } 
        }

        return super.getPropertyValue(prop);
    }

    /**
     * A property is kept when its type is Object, String, QualifiedValue or one for which
     * hasPrimitiveType is true, or when the config model does not treat it as a model property.
     * The runtime value properties and the read and write permission properties are always added,
     * and the Set collapses duplicates.
     */
    @Override
    protected Collection<Property<?>> getBrowsableProperties() {
        var propModel = getProviderContext().getConfigPropertyModel();
        List<Property<?>> props = propModel.getApplicableProperties(getPropertyModel(), isInheritedNode());
        Set<Property<?>> ret = new HashSet<>();
        for (Property<?> p : props) {
            if (Object.class == p.getType()
                || String.class == p.getType()
                || QualifiedValue.class == p.getType()
                || TypeUtilities.hasPrimitiveType(p.getType())
                || !propModel.isModelProperty(p)
            ) {
                ret.add(p);
            }
        }

        ret.add(WellKnownTagProps.Value);
        ret.add(WellKnownTagProps.Quality);
        ret.add(WellKnownTagProps.Timestamp);
        ret.add(PermissionNode.CAN_READ);
        ret.add(PermissionNode.CAN_WRITE);

        return ret;
    }

    @Override
    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int givenOffset, AtomicInteger currentOffset) {
        // A non-good result from the superclass is returned as is, and actor browse entries are
        // added only after a good result.
        QualityCode q = super.browse(results, filter, givenOffset, currentOffset);
        if (!q.isGood()) {
            return q;
        }

        TagActor[] actors = tagActors.get();
        if (actors != null) {
            for (TagActor actor : actors) {
                if (actor instanceof BrowsableNode browseNode) {
                    browseNode.addBrowseInfo(results, filter);
                }
            }
        }

        return QualityCode.Good;
    }

    @Override
    public Node getChildNode(String name) {
        // Actors are matched by a case-insensitive browse name before the built-in child is tried,
        // so an actor whose browse name is "Alarm Metrics" would be returned in place of the
        // metrics node.
        TagActor[] actors = tagActors.get();
        if (actors != null) {
            for (TagActor actor : actors) {
                if (actor instanceof BrowsableNode &&
                    TypeUtilities.equalsIgnoreCase(name, ((BrowsableNode) actor).getBrowseInfo().getName())) {
                    return (Node) actor;
                }
            }
        }

        if (name.equals("Alarm Metrics")) {
            // The name must match exactly in case here, and a new AlarmMetricsNode is built on
            // every lookup.
            return new AlarmMetricsNode(getProviderContext().getGatewayContext().getAlarmManager(), getPath());
        }

        return super.getChildNode(name);
    }

    @Override
    public @NonNull
    TagObjectType getCoreType() {
        return TagObjectType.AtomicTag;
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        // Subtype, data type, display format and current value come from the property model and
        // getNonNullValue; each actor can then add its own traits to the same builder.
        PropertySet config = getPropertyModel();
        builder.subTypeId(config.getOrDefault(WellKnownTagProps.ValueSource))
                .dataType(config.getOrDefault(WellKnownTagProps.DataType))
                .value(getNonNullValue())
                .displayFormat(config.getOrDefault(WellKnownTagProps.FormatString));

        applySecurityAttributes(builder);

        TagActor[] actors = tagActors.get();
        if (actors != null) {
            for (TagActor actor : actors) {
                actor.addBrowseTraits(builder);
            }
        }
    }

    @Override
    protected @Nullable BoundPropertySet getConfigurationToSave() {
        // The value generating actor can choose to keep its value out of the saved configuration.
        BoundPropertySet superSaveConfig = super.getConfigurationToSave();
        // A null result from the superclass means nothing is saved and is passed on. Only the
        // actor at index 0 is asked, and when it declines, the saved set is wrapped in
        // ValueExcludedPropertySet.
        if (superSaveConfig == null) {
            return null;
        }
        TagActor[] actors = tagActors.get();
        if (actors != null && actors.length > 0) {
            if (actors[0] instanceof ValueGeneratingActor) {
                ValueGeneratingActor valueActor = (ValueGeneratingActor) actors[0];
                if (!valueActor.shouldPersistValue(this)) {
                    return new ValueExcludedPropertySet(superSaveConfig);
                }
            }
        }

        return superSaveConfig;
    }

    protected void manageActor(TagActor actor, boolean destroy, ShutdownReason reason) {
        // The destroy path detaches the generator's listener before destroy, so the actor cannot
        // call back into valueChanged while it is torn down. The activate path initializes the
        // actor against the current property model.
        if (destroy) {
            logger.tracef("[%s] Destroying actor '%s' (type=%s), reason: %s'",
                    getId(),
                    actor.actorClassification(),
                    actor.getClass().getSimpleName(),
                    reason
            );

            if (actor instanceof ValueGeneratingActor valueGeneratingActor) {
                valueGeneratingActor.setListener(null);
            }

            actor.destroy(getNodeContext(), reason);
        }
        else {
            logger.tracef("[%s] Activating actor '%s' (type=%s)", getId(), actor.actorClassification(),
                    actor.getClass().getSimpleName()
            );
            actor.initialize(getNodeContext(), getPropertyModel());
            // Subscription registration is done only once the tag is started, and only for
            // browsable actors whose browse info is not null; the child path is built from the
            // actor's browse name.
            if (isStarted() && actor instanceof BrowsableNode) {
                BrowsableNode browseNode = (BrowsableNode) actor;
                NodeDescription info = browseNode.getBrowseInfo();
                if (info != null) {
                    TagPath actorPath = getPath().getChildPath(info.getName());
                    getProviderContext().getSubscriptionManager().register(actorPath, browseNode);
                }
            }
        }
    }


    /**
     * Works to coerce the value to the datatype of the tag if possible and if not, puts an error on the value.
     *
     * @param incoming the incoming QV
     * @return the coerced value
     */
    protected QualifiedValue coerceAndCheck(QualifiedValue incoming, boolean checkComponentType) {
        // checkComponentType is true for sub-index writes, in which case the target type is the
        // component type of the tag's Java type and not the whole type. Every failure ends as a
        // null value with an error quality instead of an exception.
        QualifiedValue coercedValue;
        try {

            if (incoming == null) {
                // A null input becomes a null value with Uncertain quality, so every later step
                // can call getValue without a null check.
                incoming = new BasicQualifiedValue(null, QualityCode.Uncertain);
            }

            DataType dType = getDataType();

            // For whole-value dataset tags, a Dataset that is not already a BasicDataset, or a
            // PyDataset, is rebuilt as a BasicDataset that keeps the original quality and
            // timestamp.
            if (!checkComponentType && incoming.getValue() != null && dType == DataType.DataSet) {

                if (incoming.getValue() instanceof Dataset && !(incoming.getValue() instanceof BasicDataset)) {
                    incoming = new BasicQualifiedValue(new BasicDataset(
                            (Dataset) incoming.getValue()
                    ), incoming.getQuality(), incoming.getTimestamp());
                } else if (incoming.getValue() instanceof PyDataset) {
                    PyDataset pyDataSet = (PyDataset) incoming.getValue();
                    incoming = new BasicQualifiedValue(new BasicDataset(pyDataSet), incoming.getQuality(),
                            incoming.getTimestamp()
                    );
                }
            }

            // Component writes into a document are passed through unchanged
            if (checkComponentType && dType == DataType.Document) {
                // This early return skips the JSON conversion, the coercion and the NaN check
                // below.
                return incoming;
            }
            if (dType == DataType.DataSet) {
                // A dataset with any column type outside STORABLE_TYPES is rejected here, before
                // coercion is tried.
                if (incoming.getValue() instanceof Dataset) {
                    Dataset dataset = (Dataset) incoming.getValue();
                    QualityCode datasetTypeError = verifyDatasetTypes(dataset);
                    if (datasetTypeError != null) {
                        return new BasicQualifiedValue(null, datasetTypeError);
                    }
                }
            }

            try {
                Class<?> type = dType.getJavaType();
                if (checkComponentType) {
                    type = type.getComponentType();
                }
                Object incomingValue = incoming.getValue();
                // A JSON primitive is turned into a plain Java value first; for dataset tags that
                // converted value is returned right away and is not coerced to the dataset type.
                if (incomingValue instanceof JsonPrimitive) {
                    incomingValue = JsonUtilities.json2Java((JsonElement) incomingValue);
                    if (dType == DataType.DataSet) {
                        return new BasicQualifiedValue(incomingValue, incoming.getQuality(),
                                incoming.getTimestamp()
                        );
                    }
                }
                // Quality and timestamp are carried over unchanged, so only the value itself is
                // converted by coerceNullSafe.
                coercedValue = new BasicQualifiedValue(
                        TypeUtilities.coerceNullSafe(incomingValue, type),
                        incoming.getQuality(),
                        incoming.getTimestamp()
                );
            } catch (ClassCastException cce) {
                // A ClassCastException from the coercion becomes Error_TypeConversion carrying the
                // exception message, and it is logged only at trace level.
                logger.tracef("[%s] Error coercing tag value.", getPath(), cce);
                coercedValue = new BasicQualifiedValue(
                        null,
                        QualityCode.Error_TypeConversion.derive(cce.getMessage())
                );
            }

            // Check for NaN or Infinity on float types
            Object cvVal = coercedValue.getValue();
            // Float-class tags reject results that are not finite: a value of 1.0/0 coerces to
            // Infinity, and it is replaced with a null value and Error_TypeConversion quality.
            if (cvVal != null && getDataType().getTypeClass() == DataTypeClass.Float && (
                    Double.isInfinite(TypeUtilities.toDouble(cvVal)) || Double.isNaN(TypeUtilities.toDouble(cvVal)))) {
                coercedValue = new BasicQualifiedValue(null,
                        QualityCode.Error_TypeConversion.derive("Invalid value: Tag value is Infinity or NaN."));
            }

            return coercedValue;
        } catch (ClassCastException e) {
            // A ClassCastException thrown outside the inner coercion block, for example while
            // building a BasicDataset, produces a message naming the incoming value and the tag's
            // data type.
            coercedValue = new BasicQualifiedValue(
                    null,
                    QualityCode.Error_TypeConversion.derive(
                            String.format("Unable to convert the incoming value [%s] to the datatype of the tag [%s].",
                                    incoming == null ? null : TypeUtilities.toString(incoming.getValue()),
                                    getDataType()
                            )
                    )
            );

            logger.debugf("[%s] Error coercing tag value", getId(), e);
            return coercedValue;
        }
    }

    private QualityCode verifyDatasetTypes(Dataset dataset) {
        // The first column whose class is not storable decides the error. A dataset with no
        // columns, or with all columns storable, yields null, which the caller reads as success.
        for (Class<?> clazz : dataset.getColumnTypes()) {
            if (!Constants.Dataset.STORABLE_TYPES.contains(clazz)) {
                return QualityCode.Error_TypeConversion.derive(
                        String.format("%s: Invalid DataType for Dataset.", clazz));
            }
        }
        return null;
    }

    /**
     * This method detects backfilled values and marks them accordingly.
     * @param value The value to check for back fill.
     * @return A {@code QualifiedValue} that is marked back fill if it is out of order.
     */
    protected QualifiedValue detectBackFill(QualifiedValue value) {
        // Only good values are checked, and only when the provider allows backfill. With
        // lastGoodTs at 1000, a value stamped 900 is marked Good_Backfill and lastGoodTs stays
        // 1000. A value stamped 1000 is not older, so it is accepted and lastGoodTs is set to
        // 1000. Non-good values neither get flagged nor move the mark.
        if (getProviderContext().allowBackfill() && value.getQuality().isGood()) {
            long thisTime = value.getTimestamp().getTime();
            if (thisTime < lastGoodTs) {
                value = new BasicQualifiedValue(value.getValue(), QualityCode.Good_Backfill, value.getTimestamp());
            }
            else {
                lastGoodTs = thisTime;
            }
        }
        return value;
    }

    /**
     * Notification from the actor system bottom of the actor chain. Propagates up the actor chain and then if not
     * filtered out, to observers.
     *
     * @param rawValue the new raw value.
     */
    @Override
    public void valueChanged(QualifiedValue rawValue) {
        try {
            try (LoggerEx.MDCClosable ignored = logger.mdcPutClosable("tag", getName())) {
                QualifiedValue processed;
                TagActor actors[];
                QualifiedValue prevValue = null;
                boolean isBackFill;
                // Starts at 1 because index 0 is the generator that produced rawValue.
                int actorPos = 1;

                // Coercion, backfill detection, the actor processing and the store all run under
                // propertyManager, so updates to lastGoodTs and value are serialized and readers
                // see a settled value.
                synchronized (propertyManager) {
                    processed = detectBackFill(coerceAndCheck(rawValue, false));
                    isBackFill = processed.getQuality().is(QualityCode.Good_Backfill);
                    actors = tagActors.get();

                    if (actors == null) {
                        getLogger().tracef("[%s] Received value on tag with no actors. value=%s, path=%s",
                                getId(), rawValue, getPath());
                        // The return inside the try-with-resources still closes the MDC entry.
                        return;
                    }

                    // Run the value through the processing actors after the value generator, up to the first observer
                    for (; actorPos < actors.length && processed != null &&
                            !actors[actorPos].actorClassification().isObserver(); actorPos++) {
                        // The loop stops at the first observer or as soon as a processor returns
                        // null, which drops the value. For actors [generator, scaler, observerA,
                        // observerB], only the scaler runs, and actorPos ends at 2, where the
                        // observer pass starts. Any non-observer placed after the first observer
                        // is reached only in the observer pass.
                        processed = actors[actorPos].processValue(processed);
                    }

                    VALUE_LOGGER.tracef("Value changed, raw: %s, processed: %s", rawValue, processed);

                    // A backfilled value is neither stored as current nor dispatched to
                    // subscribers, yet it still reaches the observers; prevValue then stays null,
                    // so the observers also see it marked as initial.
                    if (processed != null && !isBackFill) {
                        prevValue = value;
                        value = processed;

                        dispatchPropSubscription(WellKnownTagProps.Value);
                    }
                }

                // Observers run outside the lock, so a slow observer does not block reads or the
                // next value change.
                processValueThroughObservers(processed, prevValue, actors, actorPos, isBackFill);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the generator that called in never sees an
            // exception.
            getLogger().errorf("Error processing tag value change.", e);
        }
    }

    protected void processValueThroughObservers(QualifiedValue processed, QualifiedValue prevValue, TagActor[] actors, int observerStartIndex, boolean isBackFill) {
        // Continue through the observers

        if (processed != null && isActive() && !trialExpired() && actors != null) {
            // Observers run only when the processed value is not null, the tag is active, the
            // trial has not expired and actors exist. The value counts as initial when there was
            // no previous value or the previous one still had Uncertain_InitialValue quality.
            boolean isInitial = prevValue == null || prevValue.getQuality().is(QualityCode.Uncertain_InitialValue);
            TagActor.ValueMeta valueMeta = TagActor.ValueMeta.get(isBackFill, isInitial);

            for (int observerIndex = observerStartIndex; observerIndex < actors.length; observerIndex++) {
                // Every actor from the start index to the end of the array is given the value,
                // whatever its classification.
                actors[observerIndex].observeValue(this, prevValue, processed, valueMeta);
            }
        } else if (processed != null) {
            VALUE_LOGGER.tracef("Value change (%s) not processed fully due to non-active redundancy state.", processed);
        }
    }

    private boolean trialExpired() {
        return getProviderContext().getLicenseManager().isTrialExpired();
    }

    @Override
    public void write(CompletableFuture<QualityCode> cf, SecurityContext security, Object value,
                      Optional<SubIndex> subIndex) {

        try {
            // The raw write object is wrapped so the coercion path can be shared with incoming
            // values.
            QualifiedValue req = BasicQualifiedValue.fromObject(value);
            QualifiedValue qv = coerceAndCheck(req, subIndex.isPresent());

            // A write is rejected only when coercion gives a non-good quality that differs from
            // the request's own quality; a request that already carries that same bad quality goes
            // on to the processors.
            if (!qv.getQuality().isGood() && !req.getQuality().is(qv.getQuality())) {
                getLogger().debugf("[%s] Tag write failed due to coercion quality of '%s'", getPath(),
                        qv.getQuality()
                );
                cf.complete(qv.getQuality());
                return;
            }

            Object writeVal = qv;
            TagActor[] actors = tagActors.get();

            // Walk the actors from last to first, letting each WriteProcessor transform or handle the write.
            for (int i = actors.length - 1; i >= 0; i--) {
                // Each WriteProcessor receives the previous processor's output, so the later
                // actors can transform the value before the earlier ones see it. The walk ends
                // when the future is completed or the sentinel is returned.
                if (actors[i] instanceof WriteProcessor) {

                    WriteProcessor processor = (WriteProcessor) actors[i];
                    writeVal = processor.processWrite(getNodeContext(), cf, security, writeVal, subIndex);

                    if (cf.isDone() || writeVal == WriteProcessor.WRITE_HANDLED_SENTINEL) {
                        getLogger().tracef("Finishing write due to action by actor '%s'",
                                actors[i].actorClassification()
                        );
                        return;
                    }
                }
            }

            getLogger().debugf("Write failed, no actor processed the value.");
            // Reached when no processor completed the future or returned the sentinel, including
            // when no actor is a WriteProcessor.
            cf.complete(QualityCode.Bad_Unsupported);
        } catch (Exception e) {
            String msg = String.format("Error writing to tag '%s': %s", getPath(), e.getMessage());
            logger.debug(msg, e);
            // Any exception completes the future with Error_Exception, so the caller is never left
            // waiting.
            cf.complete(QualityCode.Error_Exception.derive(msg));
        }
    }

    @Override
    protected void deactivate(ShutdownReason reason) {
        // On Restart no error actor is installed and tagActors stays null until the next
        // configureActors; any other reason leaves an error actor carrying the reason's quality.
        destroyActors(reason, reason != ShutdownReason.Restart);
        super.deactivate(reason);
    }

    protected void destroyActors(ShutdownReason reason, boolean installBadQuality) {

        QualityCode qc = QualityCode.Uncertain;

        // getAndSet(null) clears the array in one step, so other threads see no actors while the
        // old ones are being destroyed.
        TagActor[] actors = tagActors.getAndSet(null);
        if (actors != null) {

            Arrays.stream(actors).forEach(actor -> manageActor(actor, true, reason));

            // The quality depends on the reason only when actors existed; with no actors,
            // Uncertain is used. For example, Deleted gives Bad_NotFound and Invalid gives
            // Error_Configuration.
            qc = switch (reason) {
                case Deleted -> QualityCode.Bad_NotFound;
                case Invalid -> QualityCode.Error_Configuration;
                default -> QualityCode.Uncertain;
            };
        }

        if (getProviderContext() != null) {
            // The license registration is released whenever a provider context exists, even if no
            // actors were present.
            getProviderContext().getLicenseManager().unregisterTag(getId());
        }

        // When false, tagActors is left null, which configureActors relies on for a full rebuild.
        if (installBadQuality) {
            // Null value with bad quality
            configureInvalidActor(qc);
        }
    }

    /**
     * Replays the current value to the observers with no previous value, so they treat it as
     * initial, then forwards the event to every actor. A null current value skips the replay,
     * because processValueThroughObservers ignores null.
     */
    public void onProviderLifecycleChanged(ProviderLifecycleEvent event) {
        try {
            try (LoggerEx.MDCClosable ignored = logger.mdcPutClosable("tag", getName())) {
                TagActor[] actors = tagActors.get();
                if (actors == null) {
                    return;
                }

                int actorPos = 0;
                QualifiedValue v;

                // Send the current value to the observers
                synchronized (propertyManager) {
                    v = value;
                    // Only the position of the first observer is found here; no processing actor
                    // runs on the replayed value.
                    while (actorPos < actors.length && !actors[actorPos].actorClassification().isObserver()) {
                        actorPos++;
                    }
                }

                if (actorPos < actors.length) {
                    processValueThroughObservers(v, null, actors, actorPos,
                            false);
                }


                //Propagate the provider event
                for (TagActor actor : actors) {
                    // Each actor gets its own try block, so one failing actor does not keep the
                    // event from the rest.
                    try {
                        actor.onProviderLifecycleChanged(event);
                    } catch (Exception e) {
                        getLogger().errorf("Error processing lifecycle event for actor %s: %s",
                                actor.actorClassification(), e.getMessage(), e
                        );
                    }
                }
            }
        } catch (Exception e) {
            getLogger().errorf("Error processing provider lifecycle event.", e);
        }
    }

    @Nullable
    protected TagActor getExisting(TagActor[] existing, int pos) {
        // Bounds-checked lookup that returns null for a null array or a position past the end,
        // which lets the merge loops in configureActors stop naturally.
        return existing != null && existing.length > pos ? existing[pos] : null;
    }

    @Override
    protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        super.applyPropertyChangesToTag(props);
        // The versioned set marks exactly the changed properties as modified over the current
        // model, which configureActors uses to pick the affected actor classifications.
        VersionedPropertySet versionedConfig = new BasicVersionedPropertySet(getPropertyModel(), props);
        configureActors(versionedConfig);
    }

    protected ValueGeneratingActor getValueGenerator() {
        TagActor[] actors = tagActors.get();
        // Index 0 is cast without a type check, so this depends on the rule that position 0 always
        // holds a value generator.
        return actors != null && actors.length > 0 ? (ValueGeneratingActor) actors[0] : null;
    }

    protected void configureInvalidActor(QualityCode code) {
        logger.debugf("[%s] Configuring value actor for invalid tag.", getId());
        // The whole array is replaced with a single error actor. The listener is attached before
        // the actor is initialized, so a value the actor publishes during initialize reaches
        // valueChanged through the new array.
        TagActor[] actors = new TagActor[]{new ErrorValueActor(code)};
        tagActors.set(actors);

        ((ValueGeneratingActor) actors[0]).setListener(this);
        manageActor(actors[0], false, null);
    }

    protected boolean shouldRebuildActors(VersionedPropertySet versionedSet) {
        TagActor[] actors = tagActors.get();
        // A full rebuild is needed when there are no actors, when the current generator is an
        // ErrorValueActor, or when Enabled or ParentEnabled changed.
        return actors == null || actors[0] instanceof ErrorValueActor// can be fixed by a config change
                ||
                PropertyUtils.anyModified(versionedSet,
                        // Enabled and ParentEnabled are properties that can impact/validate an actors configuration.
                        WellKnownTagProps.Enabled,
                        RuntimeTagProps.ParentEnabled
                );
    }

    protected void configureActors(VersionedPropertySet versionedConfig) {
        int newActorsCnt = 0;
        int updatedActorsCnt = 0;
        int removedActorsCnt = 0;
        try {
            // A full rebuild destroys every actor without installing an error actor, leaving
            // tagActors null, so the merge below starts empty and creates an actor for each
            // classification.
            boolean fullRebuild = shouldRebuildActors(versionedConfig);
            if (fullRebuild) {
                ACTOR_CFG_LOGGER.tracef("[%s] Will rebuild all actors.", getId());
                destroyActors(ShutdownReason.Normal, false);
            }

            // Each of the early exits below leaves a single error actor whose quality says why,
            // and the finally block reattaches the listener to it.
            if (getValidityState() == ValidityState.DUPLICATE_TAG) {
                ACTOR_CFG_LOGGER.debugf("[%s] Tag is permanently invalid.", getId());
                configureInvalidActor(QualityCode.Error_Configuration.derive("Duplicate tag definition."));
                return;
            }

            if (getNodeContext().getProviderContext() == null) {
                ACTOR_CFG_LOGGER.debugf("[%s] Tag does not have a valid provider context. ", getId());
                configureInvalidActor(QualityCode.Bad_Unsupported.derive("Tag is not started, or is not valid."));
                return;
            }

            if (!shouldBeEnabled(versionedConfig)) {
                // The log reason is derived from Enabled itself: when Enabled is true, the tag is
                // off because a parent is disabled.
                ACTOR_CFG_LOGGER.tracef("[%s] Tag is disabled. Reason: %s",
                        getId(), versionedConfig.getNonNull(WellKnownTagProps.Enabled, true)
                                ? "Parent Disabled" : "Tag Config"
                );
                configureInvalidActor(QualityCode.Bad_Disabled);
                // The license slot is released only when the Enabled property itself changed, not
                // when the tag is off because its parent is disabled.
                if (versionedConfig.isModified(WellKnownTagProps.Enabled)) {
                    // unregister the tag on disable, if it's the config that changed
                    ((GatewayProviderContext) getNodeContext().getProviderContext()).getLicenseManager()
                            .unregisterTag(getId());
                }
                return;
            }

            GatewayProviderContext providerContext =
                    (GatewayProviderContext) getNodeContext().getProviderContext();
            // A failed license registration leaves the tag with Bad_LicenseExceeded instead of
            // running actors.
            boolean result = providerContext.getLicenseManager().registerTag(getId());
            if (!result) {
                configureInvalidActor(QualityCode.Bad_LicenseExceeded
                );
                return;
            }


            TagActor[] actors = tagActors.get();
            List<TagActor> newActors = new ArrayList<>();
            // Stays true until any actor is removed, reloaded or created; while true, the existing
            // array is kept and not replaced.
            boolean unity = true;
            ActorManagementFactory registry = getNodeContext().getProviderContext().getActorFactory();
            // A full rebuild visits every registered classification; otherwise only those affected
            // by the modified properties are visited. The merge compares positions as it walks the
            // existing array, so it pairs actors correctly when both lists follow the same
            // position order.
            List<ActorClassification> affectedClassifications = fullRebuild
                     ? registry.getClassifications()
                    : registry.getAffectedClassifications(versionedConfig);

            if (actors != null && actors.length > 0) {
                if (actors[0] instanceof ValueGeneratingActor) {
                    ValueGeneratingActor valueActor = (ValueGeneratingActor) actors[0];
                    // The generator is detached during reconfiguration so that no value is
                    // processed against a half-built array; the finally block reattaches whatever
                    // ends up at index 0.
                    valueActor.setListener(null);   // remove the listener in case we go away
                }
            }

            // Index into the existing array that the merge has reached. For existing [generator at
            // position 0, alarm at 5, script at 9] and affected [alarm at 5]: the generator is
            // kept as is, the alarm actor is asked to reconfigure, and actorIndex ends at 2, so
            // the script actor is kept after the loop.
            int actorIndex = 0;
            for (ActorClassification classification : affectedClassifications) {
                TagActor actor = getExisting(actors, actorIndex);

                // Deactivate any old actors that are no longer a registered type
                while (actor != null && !registry.isValidType(actor)) {

                    // Actors whose type is no longer registered are destroyed, counted as removed,
                    // and skipped.
                    ACTOR_CFG_LOGGER.tracef("[%s] Deactivating actor type '%s', no longer a registered type",
                            getId(), actor
                    );

                    manageActor(actor, true, ShutdownReason.Normal);
                    unity = false;
                    actor = getExisting(actors, ++actorIndex);
                    removedActorsCnt++;
                }

                // Add all the actors that remained the same
                while (actor != null &&
                        actor.actorClassification().getPosition() < classification.getPosition()) {
                    // Existing actors at a lower position than the current classification are not
                    // affected by this change, so they are kept and told that no configuration was
                    // applied.
                    actor.noActionConfiguration();
                    newActors.add(actor);
                    actor = getExisting(actors, ++actorIndex);
                }

                // If the next actor from the existing set is of the type we're currently looking at, let's determine if
                // it needs to be updated
                if (actor != null) {
                    // An actor of the same classification is consumed and asked to take the new
                    // configuration in place; when it refuses, it is destroyed and a new one is
                    // created below.
                    if (actor.actorClassification().equals(classification)) {
                        actorIndex += 1;

                        if (!actor.attemptConfiguration(this, versionedConfig)) {
                            ACTOR_CFG_LOGGER.tracef(
                                    "[%s] [%s] Actor will be reloaded due to configuration changes",
                                    getId(), actor
                            );

                            manageActor(actor, true, ShutdownReason.AttemptConfiguration);
                            actor = null;
                            unity = false;
                            removedActorsCnt++;
                        } else {
                            updatedActorsCnt++;
                            ACTOR_CFG_LOGGER.tracef("[%s] [%s] Actor updated successfully",
                                    getId(), actor
                            );
                            newActors.add(actor);
                        }
                    } else {
                        // The current actor from the list is not of the type that we're evaluating, so clear it
                        // out. We will attempt to create an actor of the current classification we're evaluating.
                        actor = null;
                    }
                }

                // Creation also covers a classification with no existing actor. A null result
                // means no actor is built for this classification under the current configuration,
                // and an exception is logged so the other classifications are still configured.
                if (actor == null) {
                    try {
                        actor = registry.createActor(classification, getNodeContext(),
                                getPropertyModel()
                        );
                        if (actor != null) {
                            newActorsCnt++;
                            unity = false;
                            manageActor(actor, false, null);
                            newActors.add(actor);
                            ACTOR_CFG_LOGGER.tracef("[%s] [%s] Actor created", getId(), actor);
                        }
                    } catch (Exception e) {
                        ACTOR_CFG_LOGGER.errorf("Error creating actor for tag '%s'", getId(), e);
                    }
                }
            }

            // The remaining existing actors are kept without reconfiguration
            if (actors != null) {
                // Existing actors beyond the last one the merge reached are told that no
                // configuration was applied; they are appended to the new array below only when
                // the array changes.
                for (int i = actorIndex; i < actors.length; i++) {
                    TagActor staleActor = getExisting(actors, i);
                    if (staleActor != null) {
                        staleActor.noActionConfiguration();
                    }
                }
            }

            // When nothing changed, the old array is checked; otherwise the new list is checked.
            // In either case a missing value generator at index 0 leads to a CONFIG_ERROR actor
            // being placed first.
            if ((unity && (actors == null || actors.length == 0 || !(actors[0] instanceof ValueGeneratingActor)))
                    || (!unity && (newActors.isEmpty() || !(newActors.get(0) instanceof ValueGeneratingActor)))) {
                // Here we are trying to create an actor configuration without a valid value generating actor in
                // position 0. Refuse to make that configuration.
                ACTOR_CFG_LOGGER.debugf("Tag '%s' [eid=%s] does not have a valid value configuration.",
                        getNodeContext().getPath(), getId()
                );
                newActors.add(0, new ErrorValueActor(QualifiedValue.CONFIG_ERROR.derive()));
                unity = false;
            }

            if (!unity) {
                if (actors != null) {
                    // Existing actors from actorIndex onward keep their order after the newly
                    // merged ones.
                    newActors.addAll(Arrays.asList(actors).subList(actorIndex, actors.length));
                }
                TagActor[] newArray = new TagActor[newActors.size()];
                actors = newActors.toArray(newArray);
                // The new array is published in one set, so readers see either the old or the new
                // actor list and never a mix.
                tagActors.set(actors);

                // Dispatch a property notification indicating that the folder of children properties may have changed.
                dispatchPropSubscription(RuntimeTagProps.ChildrenConfigurationVersion);
            }
        } catch (Exception e) {
            // A path may not exist yet for a tag that is being configured, so the name is used as
            // a fallback in the log.
            var path = getPath() != null ? getPath().toStringFull() : "NULL PATH:" + getName();
            ACTOR_CFG_LOGGER.errorf("Error configuring tag '%s'", new String[]{path}, e);
        } finally {
            // Runs on every exit, including the early returns and exceptions, so the actor at
            // index 0 listens to this tag whatever the outcome.
            TagActor[] actors = tagActors.get();
            if (actors != null && actors.length > 0) {
                if (actors[0] instanceof ValueGeneratingActor) {
                    ValueGeneratingActor valueActor = (ValueGeneratingActor) actors[0];
                    valueActor.setListener(this);
                }
            }
        }
        // The counts are built only when debug logging is on, which avoids reading the modified
        // set otherwise.
        if (ACTOR_CFG_LOGGER.isDebugEnabled()) {
            ACTOR_CFG_LOGGER.debugf(
                    "[%s] Configured executable tag for prop changes." +
                            " %d new actors, %d removed actors, %d updated actors for props: %s",
                    getId(),
                    newActorsCnt,
                    removedActorsCnt,
                    updatedActorsCnt,
                    versionedConfig.getModified()
            );
        }
    }

    @Override
    public boolean isPropertyDynamic(Property<?> prop) {
        // The return value from this method basically determines if the property can be modified through
        // subscription based write operation.
        //
        // Properties are dynamic when they are bound.

        return getPropertyModel().isBound(prop);
    }


    @Override
    public void read(CompletableFuture<QualifiedValue> cf, SecurityContext security, Optional<SubIndex> subIndex) {

        QualifiedValue clonedValue;

        synchronized (propertyManager) {
            if (subIndex.isPresent()) {
                // A sub-index read needs an actual value to index into, so a missing value or a
                // null inner value completes with BAD and "Value is null".
                if (value == null || value.getValue() == null) {
                    cf.complete(QualifiedValue.BAD.derive("Value is null"));
                    return;
                }

                clonedValue = CloneUtil.cloneQualifiedValue(value);
                // The sub-index extracts from the cloned value, and the future is completed while
                // the lock is still held.
                cf.complete(subIndex.get()
                        .extractValue(clonedValue));
            } else {
                clonedValue = CloneUtil.cloneQualifiedValue(value);
                cf.complete(clonedValue);
            }
        }
    }

    @Override
    public void setLeased(boolean value) {
        // The lease flag is also passed to the value generator at index 0, if there is one.
        super.setLeased(value);

        ValueGeneratingActor actor = getValueGenerator();
        if (actor != null) {
            actor.setLeased(value);
        }
    }

    protected NodeContext getNodeContext() {
        // Actors are given the tag itself as their node context; overriding this changes what
        // manageActor and the write processors receive.
        return this;
    }

    @Override
    public ExpressionParseContext getExpressionParseContext() {
        // When the property model cannot be bound to expressions, the binder gets a null source
        // and works only from the tag path and the function factory.
        Optional<PropertyValueSource> model = getExpressionBindablePropertyModel();
        return TagReferenceBinder.newTagOrPropertyBinder(
                (ObservablePropertySource) model.orElse(null), getPath(),
                getProviderContext().getExpressionFunctionFactory()
        );
    }

    @Override
    public void dispatchScriptEvent(String id, Object... params) {
        // Uses the same active and trial checks as the observer pass. Only the last actor is
        // examined, and only when the array holds at least two actors, so a script actor anywhere
        // else is never invoked.
        if (isActive() && !trialExpired()) {
            TagActor[] actors = tagActors.get();
            TagActor maybeScriptActor = actors != null && actors.length >= 2 ? actors[actors.length - 1] : null;
            if (maybeScriptActor instanceof EventScriptActor) {
                EventScriptActor scriptActor = (EventScriptActor) maybeScriptActor;
                scriptActor.invoke(id, this, getPath(), params);
            }
        } else {
            getLogger().tracef("Skipping dispatch of tag event '%s', redundancy=%s trialExpired=%s.",
                    id, isActive(), trialExpired()
            );
        }
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        // The last published value is reported, plus its quality's diagnostic message as a warning
        // when one exists, and then each Diagnosable actor adds its own entries.
        super.sampleDiagnostics(sample);

        QualifiedValue lastValue = getNonNullValue();
        sample.addValue("Last published value", lastValue);

        if (lastValue.getQuality().getDiagnosticMessage() != null) {
            sample.addMessage(
                    "Quality Diagnostics", lastValue.getQuality().getDiagnosticMessage(), DiagnosticsSample.DiagnosticLevel.WARN);
        }

        TagActor[] actors = tagActors.get();
        if (actors != null) {
            for (TagActor actor : actors) {
                if (actor instanceof Diagnosable) {
                    ((Diagnosable) actor).sampleDiagnostics(sample);
                }
            }
        }

    }

    /**
     * Compact version of tag info, suitable for logging.
     *
     * @return A compact string representation.
     */
    @Override
    public String toString() {
        // Shows the actor count, or "Not Activated" when the array is null.
        TagActor[] actors = tagActors.get();
        return String.format("ExecutableTag[name=%s, id=%s, actors=%s, valid=%s]",
                getName(),
                getId(),
                actors == null ? "Not Activated" : actors.length,
                isValid()
        );
    }
}
