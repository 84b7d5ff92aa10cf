/*
 * Builds alarm pipelines from project pipeline resources and routes alarm events into them.
 * Project lifecycle callbacks deserialize each resource's descriptor into a map of blocks, start a
 * pipeline, and register it by path and by resource id; a changed or deleted resource first
 * retires the pipeline it replaces. The alarm listener picks the pipeline named for the event's
 * transition, normalizes that path, and evaluate hands a copy of the event to the pipeline with a
 * root tracking context while the runtime state provider records it for redundancy. The redundancy
 * filter starts pipelines and replays stored events when this gateway becomes active, and stops
 * them when it becomes inactive. setup must run before startup, since it creates the lifecycle
 * factory and stores the contexts that startup and the callbacks use.
 */
package com.garvozo.ignition.alarming.pipelines;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.pipelines.blocks.DelayBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.ExpressionBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.JumpBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.NoOpBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.NotificationBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.PipelineBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.PipelineBlockFactory;
import com.garvozo.ignition.alarming.pipelines.blocks.PropertySetterBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.ScriptableBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.SplitterBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.SwitchBlock;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmEventInstance;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyModelContributor;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectLifecycle;
import com.garvozo.ignition.gateway.project.ProjectLifecycleFactory;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.util.ActiveInactiveFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;

/**
 * Also contributes the list of known pipeline names as allowed values for the tag editor's
 * pipeline property.
 */
public class AlarmPipelineManagerImpl implements AlarmPipelineManager, PropertyModelContributor {
    private static final LoggerEx LOG = AlarmLoggers.Notification.createSubLogger("PipelineManager");
    /**
     * Guards pipelines, idToName and retiredPipelines together; evaluate also holds it while
     * reading activityLevel and calling into a pipeline, so evaluations never overlap a pipeline
     * being added or retired.
     */
    private final Object pipelinesLock = new Object();
    /**
     * Keyed by "project/<project>/pipeline/<folder>" paths; a disabled resource is stored as a
     * DisabledPipeline so lookups still find it.
     */
    @GuardedBy("pipelinesLock")
    private final Map<QualifiedPath, AlarmPipeline> pipelines = Maps.newHashMap();
    /**
     * Lets a modified or deleted resource, which is known only by id, find the path of the
     * pipeline to retire.
     */
    @GuardedBy("pipelinesLock")
    private final Map<ProjectResourceId, QualifiedPath> idToName = Maps.newHashMap();
    /**
     * Pipelines removed from the map that are still finishing work; each is dropped from this list
     * by its own retire callback, and all are still stopped on an inactive transition.
     */
    @GuardedBy("pipelinesLock")
    private final List<AlarmPipeline> retiredPipelines = Lists.newArrayList();

    /**
     * Locked on itself rather than pipelinesLock; an entry is added for each event handed to a
     * pipeline and removed when its root context is destroyed.
     */
    @GuardedBy("trackingContexts")
    private final Multimap<QualifiedPath, TrackingContext> trackingContexts = ArrayListMultimap.create();

    /**
     * Created in setup and only started in startup, so startup and shutdown fail if setup was
     * never called.
     */
    private PipelineLifecycleFactory runnerFactory;

    /**
     * Concurrent map keyed by factory id; registering a second factory with the same id replaces
     * the first.
     */
    private final Map<String, PipelineBlockFactory> pipelineBlockFactories = Maps.newConcurrentMap();
    /**
     * The same instance is used to add and to remove the alarm listener, so removal matches the
     * registration.
     */
    private final QualifiedPath alarmPath = new QualifiedPath();
    private final AlarmEventListener alarmEventListener = new AlarmEventListener();
    private volatile LicenseStateUpdateListener licenseListener;
    /**
     * Written by the license listener's thread and read by alarm threads; while true, events are
     * not given to any pipeline.
     */
    private volatile boolean trialExpired = false;
    private volatile PipelineRuntimeStateProvider runtimeStateProvider;

    private volatile ActiveInactiveFilter activityFilter;
    /**
     * Set at startup and on each redundancy transition; evaluate processes events only when it
     * equals Active and stores them otherwise.
     */
    private volatile ActivityLevel activityLevel;

    private volatile GatewayContext gatewayContext;
    private volatile AlarmNotificationContext context;

    @Override
    public void setup(AlarmNotificationContext context) {
        this.context = context;
        this.gatewayContext = context.getGatewayContext();

        // Register the block factories for the built-in blocks.
        registerBlockFactory(ExpressionBlock.FACTORY);
        registerBlockFactory(DelayBlock.FACTORY);
        registerBlockFactory(NotificationBlock.FACTORY);
        registerBlockFactory(SplitterBlock.FACTORY);
        registerBlockFactory(SwitchBlock.FACTORY);
        registerBlockFactory(JumpBlock.FACTORY);
        registerBlockFactory(PropertySetterBlock.FACTORY);
        registerBlockFactory(ScriptableBlock.FACTORY);

        // The listener is registered before the current state is read, so a license change after
        // registration still reaches trialExpired.
        context.getGatewayContext().getLicenseManager().
            addLicenseStateUpdateListener(
                "com.garvozo.alarm-notification",
                licenseListener = e -> trialExpired = e.getLicenseState().isTrialExpired());
        trialExpired = context.getGatewayContext().getLicenseState("com.garvozo.alarm-notification")
            .isTrialExpired();

        runnerFactory = new PipelineLifecycleFactory(gatewayContext.getProjectManager());
    }

    @Override
    public void startup() {
        // Starting the factory drives the project lifecycle callbacks that build the pipelines.
        runnerFactory.startup();
        // Redundancy must be set up before the alarm listener is added: evaluate uses
        // runtimeStateProvider and activityLevel, both of which are first assigned here.
        setUpRedundancy();

        context.getGatewayContext().getAlarmManager().addListener(alarmPath, alarmEventListener);

        // Registration makes the tag config manager call configure on this instance.
        gatewayContext.getTagManager().getConfigManager().registerTagPropertyContributor(this);
    }

    @Override
    public void shutdown() {
        // Stopping the factory first halts further resource callbacks before the listeners and
        // pipelines are torn down.
        runnerFactory.shutdown();
        gatewayContext.getTagManager().getConfigManager().unregisterTagPropertyContributor(this);

        gatewayContext.getAlarmManager().removeListener(alarmPath, alarmEventListener);
        gatewayContext.getLicenseManager()
            .removeLicenseStateUpdateListener("com.garvozo.alarm-notification", licenseListener);

        gatewayContext.getRedundancyManager()
            .getRuntimeStateManager()
            .unregisterRuntimeProvider(runtimeStateProvider);
        gatewayContext.getRedundancyManager().removeRedundancyStateListener(activityFilter);

        synchronized (pipelinesLock) {
            for (AlarmPipeline pipeline : pipelines.values()) {
                // The MDC key tags any log lines written during stop with the pipeline name and is
                // removed right after each pipeline.
                MDC.put("alarm-pipeline", pipeline.getName());
                pipeline.stop();
                MDC.remove("alarm-pipeline");
            }
        }

        LOG.debug("Alarm pipeline manager stopped.");
    }

    /**
     * Allowed values are a snapshot of the pipeline names at the time of the call, as simple
     * strings; the property is then marked immutable.
     */
    @Override
    public void configure(MutableConfigurationPropertyModel model) {
        // Find the existing pipelines and register them as allowed values.
        model.registerAllowedValues(
            TagEditResources.ALARM_PIPELINE_RESOURCE,
            getPipelineNames().stream()
                .map(QualifiedPath::toStringSimple)
                .collect(Collectors.toCollection(ArrayList::new))
        );
        model.markImmutable(TagEditResources.ALARM_PIPELINE_RESOURCE);
    }

    /**
     * The filter is seeded with the current activity level so it can tell later states apart as
     * transitions.
     */
    private void setUpRedundancy() {
        runtimeStateProvider = new PipelineRuntimeStateProvider(gatewayContext);
        gatewayContext.getRedundancyManager().getRuntimeStateManager().registerRuntimeProvider(runtimeStateProvider);
        activityLevel = gatewayContext.getRedundancyManager().getCurrentState().getActivityLevel();
        gatewayContext.getRedundancyManager().addRedundancyStateListener(
            activityFilter = new ActivityFilter(activityLevel)
        );
    }

    private final class ActivityFilter extends ActiveInactiveFilter {

        private ActivityFilter(ActivityLevel initialLevel) {
            super(initialLevel);
        }

        /**
         * The level is set before anything else, so the replayed events below pass evaluate's
         * Active check.
         */
        @Override
        public void transitionToActive(RedundancyState redundancyState) {
            activityLevel = redundancyState.getActivityLevel();

            synchronized (pipelinesLock) {
                // Start all the pipelines.
                LOG.debugf("Transition to redundancy state '%s', will initialize '%d' pipelines.",
                    activityLevel, pipelines.size());
                // Each pipeline in the map is started, including those never run because the
                // gateway started inactive.
                for (AlarmPipeline alarmPipeline : pipelines.values()) {
                    MDC.put("alarm-pipeline", alarmPipeline.getName());
                    alarmPipeline.start();
                    MDC.remove("alarm-pipeline");
                }
            }

            // Now get the previous runtime states from the runtime state provider and evaluate them.
            Multimap<QualifiedPath, UUID> runtimeState = runtimeStateProvider.getRuntimeState();
            for (QualifiedPath pipelinePath : runtimeState.keySet()) {
                Collection<UUID> ids = runtimeState.get(pipelinePath);
                MDC.put("alarm-pipeline", pipelinePath);
                for (AlarmEvent alarmEvent : gatewayContext.getAlarmManager().getEvents(ids)) {
                    // Passing true skips re-adding the event to the runtime state provider, which
                    // already holds it; its context is still removed on destroy.
                    AlarmPipelineManagerImpl.this.evaluate(pipelinePath, alarmEvent, true);
                }
                MDC.remove("alarm-pipeline");
            }
        }

        /**
         * Pipelines are stopped but left in both maps, so the next transition to active restarts
         * the same instances.
         */
        @Override
        public void transitionToInactive(RedundancyState redundancyState) {
            activityLevel = redundancyState.getActivityLevel();
            LOG.debugf("Transitioning to redundancy state '%s'", activityLevel);

            synchronized (pipelinesLock) {
                for (AlarmPipeline alarmPipeline : pipelines.values()) {
                    MDC.put("alarm-pipeline", alarmPipeline.getName());
                    alarmPipeline.stop();
                    MDC.remove("alarm-pipeline");
                }
                for (AlarmPipeline alarmPipeline : retiredPipelines) {
                    MDC.put("alarm-pipeline", alarmPipeline.getName());
                    alarmPipeline.stop();
                    MDC.remove("alarm-pipeline");
                }
            }
        }
    }

    @Override
    @Nonnull
    public List<QualifiedPath> getPipelineNames() {
        synchronized (pipelinesLock) {
            // Return a new copy.
            return new ArrayList<>(pipelines.keySet());
        }
    }

    private void startPipelinesFromResources(List<ProjectResource> pipelineResources) {
        for (ProjectResource resource : pipelineResources) {
            startPipelineFromResource(resource);
        }
    }

    /**
     * Builds the path from the resource's project name and folder path, deserializes the
     * descriptor, then replaces any pipeline already built for the same resource id. Any
     * exception, including a bad cast or an empty root list, is caught, logged, and no pipeline is
     * registered for this call.
     */
    private void startPipelineFromResource(ProjectResource resource) {
        QualifiedPath pipelinePath = QualifiedPath.of(
            "project", resource.getProjectName(), "pipeline", resource.getFolderPath());
        MDC.put("alarm-pipeline", pipelinePath);

        try {
            XMLDeserializer deserializer = gatewayContext.createDeserializer();
            DeserializationContext dc = deserializer.deserialize(resource.getData());
            // The first root object must be a PipelineDescriptor; otherwise the cast throws and
            // the catch below logs it.
            PipelineDescriptor pipelineDescriptor = (PipelineDescriptor) dc.getRootObjects().get(0);

            PropertySet[] blockConfigs = pipelineDescriptor.get(PipelineDescriptor.BLOCKS);

            PropertySet startingBlockConfig = pipelineDescriptor.get(PipelineDescriptor.STARTING_BLOCK);
            EnumSet<DropoutCondition> dropoutConditions = pipelineDescriptor.getNonNull(
                PipelineDescriptor.DROPOUT_CONDITIONS, EnumSet.allOf(DropoutCondition.class));
            String fallbackPipeline = pipelineDescriptor.getOrDefault(PipelineDescriptor.FALLBACK_PIPELINE);

            boolean enabled = pipelineDescriptor.getNonNull(PipelineDescriptor.ENABLED, true);

            ProjectResourceId resourceId = resource.getResourceId();
            // The old pipeline is retired before the new one is built, so a modified resource
            // never has two live pipelines under its id.
            synchronized (pipelinesLock) {
                if (idToName.containsKey(resourceId)) {
                    retirePipeline(resourceId);
                }
            }

            final AlarmPipeline pipeline;
            if (enabled) {
                Map<UUID, PipelineBlock> blocks = new HashMap<>();
                for (PropertySet blockConfig : blockConfigs) {
                    // Pipeline-wide settings are copied into each block's own config so a block
                    // can read them without access to the descriptor.
                    blockConfig.set(PipelineDescriptor.DROPOUT_CONDITIONS, dropoutConditions);
                    blockConfig.set(PipelineDescriptor.FALLBACK_PIPELINE, fallbackPipeline);
                    blockConfig.set(PipelineDescriptor.PROJECT_NAME, resource.getProjectName());

                    String factoryId = blockConfig.get(CommonBlockProperties.FACTORY_ID);
                    // A blank factory id skips the lookup; both a blank id and an unregistered id
                    // give a null factory.
                    final PipelineBlockFactory factory = StringUtils.isBlank(factoryId) ?
                        null :
                        pipelineBlockFactories.get(factoryId);

                    final PipelineBlock block;
                    if (factory == null) {
                        LOG.errorf("Unknown block type '%s' in pipeline '%s'.", factoryId, resource.getResourceName());
                        // An unknown block still takes its block id slot, as a NoOpBlock with an
                        // empty config, so the rest of the pipeline is built.
                        block = new NoOpBlock(context, new BasicPropertySet());
                    } else {
                        block = factory.create(context, blockConfig);
                    }
                    // Blocks are keyed by their configured id; a later block with a duplicate id
                    // overwrites the earlier one.
                    blocks.put(blockConfig.get(CommonBlockProperties.BLOCK_ID), block);
                }
                // The NoOpBlock under its reserved id is added after the configured blocks, so it
                // wins over any configured block using the same id.
                blocks.put(NoOpBlock.BLOCK_ID, new NoOpBlock(context, new BasicPropertySet()));

                // The starting block's output id selects the first block to run; with no output
                // set, events go to the NoOpBlock added above.
                pipeline = new SingleThreadAlarmPipeline(
                    pipelinePath,
                    blocks,
                    startingBlockConfig.getOrElse(CommonBlockProperties.OUTPUT_ID, NoOpBlock.BLOCK_ID));

                // Started at once, whatever the redundancy activity level.
                pipeline.start();
            } else {
                // Kept as a DisabledPipeline so evaluate can warn that the event was not delivered
                // instead of reporting an unknown pipeline.
                pipeline = new DisabledPipeline(pipelinePath);
            }

            synchronized (pipelinesLock) {
                pipelines.put(pipelinePath, pipeline);
                idToName.put(resourceId, pipelinePath);
            }

        } catch (Exception e) {
            LOG.errorf("Error deserializing PipelineDescriptor from ProjectResource '%s'.", resource.getResourceName(),
                e);
            return;
        } finally {
            // The MDC key is cleared on success and on failure alike.
            MDC.remove("alarm-pipeline");
        }
    }

    /**
     * Null or empty input is a no-op; for each id, the MDC key is set only when the id maps to a
     * known pipeline path.
     */
    private void retirePipelinesFromResources(Collection<ProjectResourceId> deletedResourceIds) {
        if (deletedResourceIds == null || deletedResourceIds.isEmpty()) {
            return;
        }
        for (ProjectResourceId id : deletedResourceIds) {
            QualifiedPath pipelinePath;
            synchronized (pipelinesLock) {
                if (idToName.containsKey(id)) {
                    pipelinePath = idToName.get(id);
                    MDC.put("alarm-pipeline", pipelinePath);
                }
            }
            retirePipeline(id);
            MDC.remove("alarm-pipeline");
        }
    }

    /**
     * Removes the id mapping and the pipeline together; if the path has no pipeline, only the
     * mapping is dropped. The retired pipeline stays in retiredPipelines until its callback runs,
     * and that callback takes pipelinesLock, which is reentrant if the callback runs on the same
     * thread.
     */
    private void retirePipeline(ProjectResourceId resourceId) {
        synchronized (pipelinesLock) {
            if (idToName.containsKey(resourceId)) {
                QualifiedPath pipelinePath = idToName.remove(resourceId);

                AlarmPipeline toRetire = pipelines.remove(pipelinePath);
                if (toRetire == null) {
                    return;
                }
                retiredPipelines.add(toRetire);
                toRetire.retire(() -> {
                    synchronized (pipelinesLock) {
                        retiredPipelines.remove(toRetire);
                    }
                });
            }
        }
    }

    /**
     * A "project" component in the path wins over the event's PipelineProject property. The
     * project is inferred only when both are blank. For example, for the path "Site/Email" with no
     * project, if a project "Site" exists, "Site" becomes the project and the pipeline is cut down
     * with subPath from component 1; otherwise the property's default project is used.
     */
    private QualifiedPath normalizePipelinePath(QualifiedPath path, AlarmEvent event) {
        // There are a few things that can go wrong with the pipeline path.
        //  1. The pipeline path is missing the "project/pipeline" prefix portion
        //  2. The pipeline path does not have a valid project name.
        //  In either of these cases, attempt to "fill in" the missing data.

        String project = path.getPathComponentOrElse(
            "project",
            event.get(CommonAlarmProperties.PipelineProject));

        // Without a "pipeline" component, the whole path text is taken as the pipeline name.
        String pipeline = path.getPathComponentOrElse("pipeline", path.toStringSimple());

        if (StringUtils.isBlank(project)) {

            StringPath sp = StringPath.parse(pipeline);

            // A pipeline string with no components leaves the project blank.
            if (sp.getPathLength() > 0) {
                if (projectExists(sp.getPathComponent(0))) {
                    //  1. Take the first part of the pipeline to be the project name.
                    project = sp.getPathComponent(0);
                    pipeline = sp.subPath(1, sp.getPathLength() - 1).toString();
                } else {
                    project = CommonAlarmProperties.PipelineProject.getDefaultValue();
                }
            }
        }

        return QualifiedPath.of("project", project, "pipeline", pipeline);
    }

    private boolean projectExists(String projectName) {
        // Matching is by exact membership in the project manager's current name list.
        return context.getGatewayContext().getProjectManager().getProjectNames().contains(projectName);
    }

    /**
     * The MDC keys are cleared in finally, so they do not leak onto the calling thread when
     * evaluation throws.
     */
    @Override
    public void evaluate(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        try {
            pipelinePath = normalizePipelinePath(pipelinePath, alarmEvent);

            // Add some diagnostic information.
            MDC.put("project", pipelinePath.getPathComponent("project"));
            MDC.put("alarm-pipeline", pipelinePath.getPathComponent("pipeline"));

            LOG.debugf("Sending alarm event '%s' to pipeline '%s' (Source: %s)",
                alarmEvent.getId(), pipelinePath, alarmEvent.getSource());

            evaluate(pipelinePath, alarmEvent, false);
        } finally {
            MDC.remove("project");
            MDC.remove("alarm-pipeline");
        }
    }

    /**
     * When the trial has expired, the event is only shown as a short-lived tracking entry.
     * Otherwise the check and the hand-off to the pipeline all happen under pipelinesLock, so the
     * pipeline cannot be retired mid-call.
     */
    protected void evaluate(QualifiedPath pipelinePath, AlarmEvent alarmEvent, boolean fromRedundancy) {
        if (trialExpired) {
            notifyTrialExpired(pipelinePath, alarmEvent);
            return;
        }

        synchronized (pipelinesLock) {
            // The volatile field is read once, so the check and the log message see the same
            // value.
            ActivityLevel activityLevel = this.activityLevel;
            if (activityLevel == ActivityLevel.Active) {
                if (pipelines.containsKey(pipelinePath)) {
                    if (LOG.isDebugEnabled()) {
                        QualifiedPath id = alarmEvent.getSource().extend("almevt", alarmEvent.getId().toString());
                        LOG.debugf("Processing alarm event '%s' against pipeline '%s'", id, pipelinePath);
                    }
                    AlarmPipeline pipeline = pipelines.get(pipelinePath);
                    if (pipeline instanceof DisabledPipeline) {
                        // Special case: if the pipeline is disabled, we'd like to log it so that it can be found.
                        //  But its possible to fill a logfile to capacity if the alarm is retriggering or state
                        //  is flapping.
                        LogUtil.logOncePerMinute(
                            LOG,
                            Level.WARN,
                            Level.DEBUG,
                            String.format(
                                "The pipeline '%s' is disabled, alarm event will not be delivered. Event: %s",
                                pipelinePath,
                                alarmEvent));
                    } else {
                        // Create a copy of the alarm event.
                        AlarmEvent eventInstance = new AlarmEventInstance(alarmEvent);
                        TrackingContext trackingContext = TrackingContext.newRootContext(pipelinePath, eventInstance);
                        // On destroy, the original event, not the copy, is removed from the
                        // runtime state provider, matching the object added below.
                        trackingContext.addOnDestroyed(destroyed -> {
                            runtimeStateProvider.removeAlarmEvent(pipelinePath, alarmEvent);
                            synchronized (trackingContexts) {
                                trackingContexts.remove(pipelinePath, destroyed);
                            }
                        });
                        // Replayed events are already held by the provider.
                        if (!fromRedundancy) {
                            runtimeStateProvider.addAlarmEvent(pipelinePath, alarmEvent);
                        }
                        // The context is registered before the pipeline runs, so a context
                        // destroyed during evaluate finds its entry to remove instead of leaving a
                        // stale one.
                        synchronized (trackingContexts) {
                            trackingContexts.put(pipelinePath, trackingContext);
                        }
                        pipeline.evaluate(eventInstance, trackingContext);
                    }
                } else {
                    LOG.debugf("Received event for unknown pipeline '%s'. Event: '%s'",
                        pipelinePath,
                        alarmEvent.getSource().extend("almevt", alarmEvent.getId().toString())
                    );
                }
            } else {
                // The new Exception only adds a stack trace showing which caller sent the event
                // while inactive.
                LOG.warnf("Caller attempted AlarmEvent evaluation ActivityLevel = %s.", activityLevel, new Exception());

                // Store the event in case the pipeline activates again
                //  or deactivates again before finishing.
                runtimeStateProvider.addAlarmEvent(pipelinePath, alarmEvent);
            }
        }
    }

    /**
     * Nothing is added to the runtime state provider here, so the destroy callback only removes
     * the tracking entry; the transitioned context is destroyed once after 15 seconds.
     */
    private void notifyTrialExpired(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        LOG.debugf("Trial expired, AlarmEvent '%s' destined for pipeline '%s' will not be evaluated.",
            alarmEvent, pipelinePath);

        TrackingContext trackingContext = TrackingContext.newRootContext(pipelinePath, alarmEvent);
        trackingContext.addOnDestroyed(destroyed -> {
            synchronized (trackingContexts) {
                trackingContexts.remove(pipelinePath, destroyed);
            }
        });
        synchronized (trackingContexts) {
            trackingContexts.put(pipelinePath, trackingContext);
        }

        // lazy way to get a new TrackingContext
        TrackingContext transitionedContext = trackingContext.transition();
        transitionedContext.setBlockName("Trial expired.");
        transitionedContext.setStatus("Trial expired.");

        // Clean up the tracking context after a delay.
        context.getGatewayContext()
            .getExecutionManager()
            .executeOnce(
                transitionedContext::destroy,
                15,
                TimeUnit.SECONDS
            );
    }

    @Override
    public void registerBlockFactory(PipelineBlockFactory factory) {
        // A factory whose id is already registered replaces the existing one, including the
        // built-ins.
        pipelineBlockFactories.put(factory.getId(), factory);
    }

    @Override
    public void unregisterBlockFactory(String factoryId) {
        // Only affects pipelines built afterwards; existing blocks were already created.
        pipelineBlockFactories.remove(factoryId);
    }

    @Override
    public Multimap<QualifiedPath, TrackingContext> getTrackingContexts() {
        synchronized (trackingContexts) {
            // A copy is taken under the lock, so callers can iterate while contexts are added or
            // removed.
            return ArrayListMultimap.create(trackingContexts);
        }
    }

    /**
     * Picks which configured pipeline receives an event from the alarm's state transition.
     */
    class AlarmEventListener implements AlarmListener {
        @Override
        public void onActive(AlarmEvent alarmEvent) {
            maybeEvaluate(alarmEvent, AlarmStateTransition.Active);
        }

        @Override
        public void onClear(AlarmEvent alarmEvent) {
            maybeEvaluate(alarmEvent, AlarmStateTransition.Clear);
        }

        @Override
        public void onAcknowledge(AlarmEvent alarmEvent) {
            maybeEvaluate(alarmEvent, AlarmStateTransition.Ack);
        }

        void maybeEvaluate(AlarmEvent alarmEvent, AlarmStateTransition transition) {
            Property<String> prop;
            switch (transition) {
                case Active:
                    prop = CommonAlarmProperties.ActivePipeline;
                    break;
                case Clear:
                    prop = CommonAlarmProperties.ClearPipeline;
                    break;
                case Ack:
                    prop = CommonAlarmProperties.AckPipeline;
                    break;
                default:
                    // Any other transition falls back to the clear pipeline property.
                    prop = CommonAlarmProperties.ClearPipeline;
                    break;
            }

            String configuredPipeline = alarmEvent.getOrDefault(prop);
            // A blank property skips parsing; a null from either branch means the event is only
            // trace-logged.
            QualifiedPath pipelinePath = StringUtils.isBlank(configuredPipeline) ?
                null :
                QualifiedPath.parseSafe(configuredPipeline);

            if (pipelinePath != null) {
                // The event is wrapped with its transition and sent through the public evaluate,
                // so the path is normalized first.
                evaluate(pipelinePath, new AlarmEventInstance(alarmEvent, transition));
            } else if (LOG.isTraceEnabled()) {
                LOG.tracef("Alarm '%s' does not have a valid pipeline configured. Event will not be processed.",
                    alarmEvent.getSource());
            }
        }
    }

    /**
     * Limits lifecycle resources to the pipeline descriptor resource type.
     */
    private static final ResourceFilter PIPELINE_RESOURCE_FILTER =
        new ResourceFilter(1, Collections.singletonList(PipelineDescriptor.RESOURCE_TYPE));

    private class PipelineLifecycleFactory extends ProjectLifecycleFactory<PipelineLifecycle> {
        PipelineLifecycleFactory(ProjectManager projectManager) {
            super(projectManager);
        }

        @Override
        public PipelineLifecycle createProjectLifecycle(RuntimeProject project) {
            return new PipelineLifecycle(project);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            return PIPELINE_RESOURCE_FILTER;
        }

        @Override
        public Predicate<RuntimeProject> getProjectFilter() {
            // Only projects holding at least one pipeline resource get a lifecycle.
            return project -> project.hasResourcesOfType(PipelineDescriptor.RESOURCE_TYPE);
        }
    }

    /**
     * Startup, creation and modification all go through startPipelineFromResource, which retires
     * the pipeline already built for the same id, so a modification replaces it; shutdown and
     * deletion retire by id.
     */
    private class PipelineLifecycle extends ProjectLifecycle {
        PipelineLifecycle(RuntimeProject project) {
            super(project);
        }

        @Override
        protected void onStartup(List<ProjectResource> resources) {
            startPipelinesFromResources(resources);
        }

        @Override
        protected void onShutdown(List<ProjectResourceId> resourceIds) {
            retirePipelinesFromResources(resourceIds);
        }

        @Override
        protected void onResourcesCreated(List<ProjectResource> resources) {
            startPipelinesFromResources(resources);
        }

        @Override
        protected void onResourcesModified(List<ProjectResource> resources) {
            startPipelinesFromResources(resources);
        }

        @Override
        protected void onResourcesDeleted(List<ProjectResourceId> resourceIds) {
            retirePipelinesFromResources(resourceIds);
        }
    }
}
