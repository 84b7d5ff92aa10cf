/*
 * Builds alarm pipelines from project resources and routes alarm events into them, based on each
 * alarm's pipeline setting for the transition that occurred. A resource lifecycle factory calls
 * back into the start and retire methods as projects' pipeline resources appear, change or
 * disappear. Each resource becomes either a running SingleThreadAlarmPipeline or a
 * DisabledPipeline, stored under a path with "project" and "pipeline" components. Events from the
 * alarm manager pass through normalizePipelinePath and then the three-argument evaluate, which
 * wraps each event in a root TrackingContext, records it and hands it to the pipeline. The
 * pipeline maps and the retired list are guarded by pipelinesLock, and the tracking contexts by
 * their own monitor; setup must run before startup, and startup before shutdown.
 */
package com.garvozo.ignition.alarming.pipelines;

import com.codahale.metrics.Gauge;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.distributed.server.PipelineManager;
import com.garvozo.ignition.alarming.pipelines.blocks.DelayBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.EventStreamBlock;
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
import com.garvozo.ignition.common.alarming.AlarmPipelineMonitor;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyModelContributor;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.util.ActiveInactiveFilter;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.jspecify.annotations.NonNull;

import static com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties.BLOCK_ID;
import static com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties.OUTPUT_ID;
import static com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor.BLOCKS;
import static com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor.DROPOUT_CONDITIONS;
import static com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor.ENABLED;
import static com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor.FALLBACK_PIPELINE;
import static com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor.PROJECT_NAME;
import static com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor.STARTING_BLOCK;
import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.AckPipeline;
import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.ActivePipeline;
import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.ClearPipeline;
import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.PipelineProject;
import static com.garvozo.ignition.common.util.LogUtil.logOncePerMinute;
import static com.garvozo.ignition.gateway.redundancy.types.ActivityLevel.Active;
import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static java.util.EnumSet.allOf;
import static java.util.stream.Collectors.toCollection;
import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * Also acts as a tag property contributor, offering the live pipeline names as the allowed values
 * of a tag's alarm pipeline property.
 */
public class AlarmPipelineManagerImpl implements AlarmPipelineManager, PropertyModelContributor {

    private static final LoggerEx LOG = AlarmLoggers.Notification.createSubLogger("PipelineManager");

    /**
     * Monitor for pipelines, idToName and retiredPipelines. It is also held for the whole of event
     * dispatch, so a pipeline cannot be swapped or retired while an event is being handed to it.
     */
    private final Object pipelinesLock = new Object();
    /**
     * Live pipelines keyed by project/pipeline path. A later resource that maps to the same path
     * overwrites the entry in this map.
     */
    private final Map<QualifiedPath, AlarmPipeline> pipelines = Maps.newHashMap();
    /**
     * Reverse index from a resource to its pipeline path, used to find the pipeline to retire when
     * that resource is modified or deleted.
     */
    private final Map<ResourceId, QualifiedPath> idToName = Maps.newHashMap();

    /**
     * Pipelines taken out of the map but still winding down. Each one removes itself through the
     * callback passed to retire, and becoming inactive stops them as well.
     */
    private final List<AlarmPipeline> retiredPipelines = Lists.newArrayList();

    // tracking contexts mapped by their pipeline names
    private final Multimap<QualifiedPath, TrackingContext> trackingContexts = ArrayListMultimap.create();

    // factory for creating lifecycle objects for each project containing pipelines
    private PipelineLifecycleFactory runnerFactory;

    // mapping of factory ids to actual factory instances
    private final Map<String, PipelineBlockFactory> pipelineBlockFactories = Maps.newConcurrentMap();

    // Defines what level of alarm activity we want to consume.
    private final QualifiedPath alarmPath = new QualifiedPath();

    /**
     * Receives active, clear and acknowledge notifications from the alarm manager for alarmPath;
     * it is added in startup and removed in shutdown.
     */
    private final AlarmEventListener alarmEventListener = new AlarmEventListener();
    /**
     * Holds the exact listener instance registered in setup, so that shutdown can remove that same
     * instance.
     */
    private volatile LicenseStateUpdateListener licenseListener;

    /**
     * When true, the three-argument evaluate diverts every event to notifyTrialExpired instead of
     * any pipeline.
     */
    private volatile boolean trialExpired = false;

    /**
     * Created in setUpRedundancy; it stores events per pipeline path, so that a node becoming
     * active can replay them.
     */
    private volatile PipelineRedundancyStateProvider runtimeStateProvider;
    private volatile ActiveInactiveFilter activityFilter;
    /**
     * Only the Active level lets events reach a pipeline; any other value, including null before
     * setUpRedundancy runs, makes evaluate store or drop the event.
     */
    private volatile ActivityLevel activityLevel;
    private volatile GatewayContext gatewayContext;
    private volatile AlarmNotificationContext context;
    private volatile PipelineManager remotePipelineManager;

    /**
     * Stores the contexts, registers the built-in block factories, tracks the license trial state
     * and creates the lifecycle factory. It must run before startup, which dereferences
     * runnerFactory and gatewayContext.
     */
    public void setup(AlarmNotificationContext context) {
        this.context = context;
        gatewayContext = context.getGatewayContext();

        // Factories are keyed by their id, so registering another factory with the same id later
        // replaces the built-in one.
        registerBlockFactory(ExpressionBlock.FACTORY);
        registerBlockFactory(EventStreamBlock.FACTORY);
        registerBlockFactory(DelayBlock.FACTORY);
        registerBlockFactory(NotificationBlock.FACTORY);
        registerBlockFactory(SplitterBlock.FACTORY);
        registerBlockFactory(SwitchBlock.FACTORY);
        registerBlockFactory(JumpBlock.FACTORY);
        registerBlockFactory(PropertySetterBlock.FACTORY);
        registerBlockFactory(ScriptableBlock.FACTORY);

        // The listener is assigned to the field inside the same expression, so that shutdown can
        // remove the identical instance.
        context.getGatewayContext().getLicenseManager()
            .addLicenseStateUpdateListener("com.garvozo.alarm-notification", licenseListener = e -> trialExpired = e.getLicenseState()
                                                                                                       .isTrialExpired());
        // Reads the state once now, so the flag is correct before any license update arrives.
        trialExpired = context.getGatewayContext().getLicenseState("com.garvozo.alarm-notification").isTrialExpired();

        runnerFactory = new PipelineLifecycleFactory(gatewayContext.getProjectManager());
    }

    @Override
    public void startup() {
        runnerFactory.startup();
        // Redundancy is set up before the alarm listener is added, so activityLevel is already
        // known when the first event arrives; with a null level, evaluate would treat the event as
        // not active.
        setUpRedundancy();

        context.getGatewayContext().getAlarmManager().addListener(alarmPath, alarmEventListener);
        gatewayContext.getTagManager().getConfigManager().registerTagPropertyContributor(this);

        // Publishes a status node. Its activeCount gauge counts the pipeline paths that currently
        // hold at least one tracking context, and it lists one child per pipeline, sorted by path
        // text.
        context.getGatewayContext().getEntityManager().getStatusEntity().addChild("Alarm Pipelines", b -> b
            .description("The alarm pipelines that are currently running.")
            .iconUrl("/res/alarm-notification/img/alarmpipelines.svg")
            .navigation("Services", nav -> nav
                .includeInSectionOverview()
                .navAction("view", "/app/services/alarming/pipelines")
            )
            .diagnostics(d -> d.metric(
                "activeCount",
                () -> (Gauge<Long>) () -> getTrackingContexts().asMap().values().stream().filter(Predicate.not(Collection::isEmpty)).count()
            ))
            .children(() -> getPipelineNames().size(), () -> {
                // One snapshot is taken for each listing of the children. Every child's gauges
                // read from that copy, not from the live multimap, so their values are fixed at
                // the moment of listing.
                var trackingContexts = getTrackingContexts();
                return getPipelineNames().stream()
                    .sorted(Comparator.comparing(QualifiedPath::toString))
                    .map(path -> {
                        // A path with no contexts gets an empty collection from the multimap, so
                        // its itemCount is 0 and its active gauge is false.
                        var contexts = trackingContexts.get(path);
                        return new EntityBuilder(path.toString())
                            .description(desc -> desc
                                .addDetail("project", path.getPathComponent("project"))
                                .addDetail("pipeline", path.getPathComponent("pipeline"))
                            )
                            .diagnostics(d -> {
                                d.metric("itemCount", () -> (Gauge<Integer>) contexts::size);
                                d.metric("active", () -> (Gauge<Boolean>) () -> !contexts.isEmpty());
                            })
                            .build();
                    });
            })
        );
    }

    @Override
    public void shutdown() {
        // Stops the lifecycle factory, then removes every listener, contributor and provider that
        // setup and startup added, and finally stops each live pipeline under the lock.
        // runtimeStateProvider and activityFilter exist only after startup.
        runnerFactory.shutdown();

        gatewayContext.getTagManager().getConfigManager().unregisterTagPropertyContributor(this);
        gatewayContext.getAlarmManager().removeListener(alarmPath, alarmEventListener);
        gatewayContext.getLicenseManager().removeLicenseStateUpdateListener("com.garvozo.alarm-notification", licenseListener);
        gatewayContext.getRedundancyManager().unregisterSynchronizedStateProvider(runtimeStateProvider.getId());
        gatewayContext.getRedundancyManager().removeRedundancyStateListener(activityFilter);

        synchronized (pipelinesLock) {
            for (AlarmPipeline pipeline : pipelines.values()) {
                MDC.put("alarm-pipeline", pipeline.getName());
                pipeline.stop();
                MDC.remove("alarm-pipeline");
            }
        }

        LOG.debug("Alarm pipeline manager stopped.");
    }

    @Override
    public void configure(MutableConfigurationPropertyModel model) {
        model.registerAllowedValues(
            TagEditResources.ALARM_PIPELINE_RESOURCE,
            getPipelineNames().stream().map(QualifiedPath::toStringSimple).collect(toCollection(ArrayList::new))
        );

        model.markImmutable(TagEditResources.ALARM_PIPELINE_RESOURCE);
    }

    /**
     * Used when this node becomes active to republish remote alarm events; while it is null, those
     * events are skipped with a warning.
     */
    public void setRemotePipelineManager(PipelineManager remotePipelineManager){
        this.remotePipelineManager = remotePipelineManager;
    }

    /**
     * Registers the runtime state provider with the redundancy manager, reads the node's current
     * activity level, and subscribes an ActivityFilter seeded with that level.
     */
    private void setUpRedundancy() {
        runtimeStateProvider = new PipelineRedundancyStateProvider(gatewayContext);
        gatewayContext.getRedundancyManager().registerSynchronizedStateProvider(runtimeStateProvider);

        activityLevel = gatewayContext.getRedundancyManager().getCurrentState().getActivityLevel();

        gatewayContext.getRedundancyManager().addRedundancyStateListener(activityFilter = new ActivityFilter(activityLevel));
    }

    /**
     * Reacts to redundancy changes. Becoming active starts the live pipelines and replays stored
     * events; becoming inactive stops both the live and the retired pipelines.
     */
    private final class ActivityFilter extends ActiveInactiveFilter {
        private ActivityFilter(ActivityLevel initialLevel) {
            super(initialLevel);
        }

        @Override
        public void transitionToActive(RedundancyState state) {
            // Set before the replay below, so replayed events pass the Active check in evaluate.
            activityLevel = state.getActivityLevel();

            synchronized (pipelinesLock) {
                LOG.debugf("Transition to redundancy state '%s', will initialize '%d' pipelines.", activityLevel, pipelines.size());
                for (AlarmPipeline alarmPipeline : pipelines.values()) {
                    MDC.put("alarm-pipeline", alarmPipeline.getName());
                    alarmPipeline.start();
                    MDC.remove("alarm-pipeline");
                }
            }

            // Replays the stored events for each pipeline. Local alarms are fetched again from the
            // alarm manager by id, while events flagged as remote are collected for the remote
            // pipeline manager.
            Multimap<QualifiedPath, BasicAlarmEvent> runtimeState = runtimeStateProvider.getRuntimeState();
            for(QualifiedPath pipelinePath : runtimeState.keySet() ){
                Collection<BasicAlarmEvent> alarmEvents = runtimeState.get(pipelinePath);
                MDC.put("alarm-pipeline", pipelinePath);
                List<UUID> localAlarmIds = new ArrayList<>();
                List<BasicAlarmEvent> remoteAlarms = new ArrayList<>();
                for(BasicAlarmEvent event : alarmEvents){
                    // Only Boolean.TRUE counts as remote; a null or false flag keeps the event
                    // local.
                    Boolean isRemoteAlarm = event.get(PipelineManager.IsRemoteAlarm);
                    if(TRUE.equals(isRemoteAlarm)) {
                        remoteAlarms.add(event);
                        continue;
                    }

                    localAlarmIds.add(event.getId());
                }
                // These are evaluated with fromRedundancy true, so they are not added to the
                // runtime state a second time. They also skip normalization, because stored paths
                // were already normalized.
                Collection<AlarmEvent> localAlarmEvents = context.getGatewayContext().getAlarmManager().getEvents(localAlarmIds);
                for (AlarmEvent alarmEvent : localAlarmEvents) {
                    evaluate(pipelinePath, alarmEvent, true);
                }

                if(remotePipelineManager == null){
                    LOG.warn("The remote notification manager is unavailable. " +
                        "Remote alarm notifications cannot be re-published to this redundant node.");
                } else {
                    for(BasicAlarmEvent event : remoteAlarms){
                        String sourceServer = event.get(PipelineManager.SourceServer);
                        Long eventOpId = event.get(PipelineManager.OpId);

                        // Events missing the source server or the op id are skipped and stay in
                        // the runtime state, because removal happens only after both checks pass.
                        if(sourceServer == null){
                            LOG.warnf("SourceServer field was not set in remote AlarmEvent '%s', event cannot be submitted to pipeline '%s'", event, pipelinePath);
                            continue;
                        }

                        if(eventOpId == null){
                            LOG.warnf("OpId field was not set in remote AlarmEvent '%s', event cannot be submitted to pipeline '%s'", event, pipelinePath);
                            continue;
                        }

                        // The stored copy is dropped before the event goes back to its source
                        // server's pipeline with its original op id.
                        runtimeStateProvider.removeAlarmEvent(pipelinePath, event);
                        remotePipelineManager.publishEventToPipeline(sourceServer, event, pipelinePath.toString(), eventOpId);
                    }
                }
                MDC.remove("alarm-pipeline");
            }
        }

        @Override
        public void transitionToInactive(RedundancyState state) {
            // Pipelines stay in their maps while stopped, so a later transition to active restarts
            // the live ones; retired pipelines are not restarted.
            activityLevel = state.getActivityLevel();

            LOG.debugf("Transitioning to redundancy state '%s'", activityLevel);

            synchronized (pipelinesLock) {
                // Both collections are stopped under pipelinesLock, so no event can be dispatched
                // to a pipeline midway through stopping.
                stopPipelines(pipelines.values());
                stopPipelines(retiredPipelines);
            }
        }
    }

    /**
     * Each stop runs in its own try block, so one failing pipeline does not keep the rest from
     * stopping, and the closable MDC entry is removed even when stop throws.
     */
    private void stopPipelines(Collection<AlarmPipeline> pipelinesToStop) {
        for (AlarmPipeline alarmPipeline : pipelinesToStop) {
            try (var ignored = LOG.mdcPutClosable("alarm-pipeline", alarmPipeline.getName())) {
                alarmPipeline.stop();
            } catch (Exception e) {
                LOG.errorf("Failed to stop alarm pipeline '%s'", alarmPipeline.getName(), e);
            }
        }
    }

    @NonNull
    @Override
    public List<QualifiedPath> getPipelineNames() {
        synchronized (pipelinesLock) {
            return new ArrayList<>(pipelines.keySet());
        }
    }

    /**
     * Serves startup, creation and modification alike; for a resource already in use,
     * startPipelineFromResource retires its old pipeline first.
     */
    private void startPipelinesFromResources(List<Resource> pipelineResources) {
        for (Resource resource : pipelineResources) {
            startPipelineFromResource(resource);
        }
    }

    /**
     * Deserializes a resource into a PipelineDescriptor, builds its blocks through the registered
     * factories, wraps them in a pipeline and records it under its path. Any exception is logged
     * and no new pipeline is recorded; if the resource was known, its old pipeline has already
     * been retired by then.
     */
    private void startPipelineFromResource(Resource resource) {
        // Project is the resource's collection name and pipeline is its folder path; for example,
        // collection "Plant" with folder "Alarms/Critical" gives project=Plant,
        // pipeline=Alarms/Critical.
        QualifiedPath pipelinePath =
            QualifiedPath.of(
                "project", resource.getCollectionName(),
                "pipeline", resource.getFolderPath());

        MDC.put("alarm-pipeline", pipelinePath);

        try {
            XMLDeserializer deserializer = gatewayContext.createDeserializer();
            // orElseThrow sends a resource without data into the catch block below.
            DeserializationContext dc = deserializer.deserialize(resource.getData().orElseThrow().getBytes());

            // Only the first root object is read; if it is not a PipelineDescriptor, the cast
            // throws and the catch block handles it.
            PipelineDescriptor pipelineDescriptor = (PipelineDescriptor) dc.getRootObjects().get(0);

            // "blocks" holds the configuration property sets for each actual pipeline block
            PropertySet[] blockConfigs = pipelineDescriptor.get(BLOCKS);
            PropertySet startingBlockConfig = pipelineDescriptor.get(STARTING_BLOCK);
            // When no dropout conditions are set, every DropoutCondition applies.
            EnumSet<DropoutCondition> dropoutConditions = pipelineDescriptor.getNonNull(DROPOUT_CONDITIONS, allOf(DropoutCondition.class));
            String fallbackPipeline = pipelineDescriptor.getOrDefault(FALLBACK_PIPELINE);

            // A missing enabled flag counts as enabled.
            boolean enabled = pipelineDescriptor.getNonNull(ENABLED, true);

            ResourceId resourceId = resource.getResourceId();

            synchronized (pipelinesLock) {
                // The old pipeline is retired before the new blocks are built, so the old one
                // stops receiving events for this resource from this point on.
                if (idToName.containsKey(resourceId)) {
                    // we've already seen this resource, so retire the pipeline in order to reconfigure using a new one
                    retirePipeline(resourceId);
                }
            }

            AlarmPipeline pipeline;
            if (enabled) {

                // construct a map of all of the blocks in this pipeline, keyed by their (UUID) block id
                Map<UUID, PipelineBlock> blocks = new HashMap<>();
                for (PropertySet blockConfig : blockConfigs) {
                    //copy over this pipeline descriptor's dropout conditions and fallback pipeline into each block
                    blockConfig.set(DROPOUT_CONDITIONS, dropoutConditions);
                    blockConfig.set(FALLBACK_PIPELINE, fallbackPipeline);
                    blockConfig.set(PROJECT_NAME, resource.getCollectionName());

                    // factory id denotes what kind of block to construct
                    String factoryId = blockConfig.get(CommonBlockProperties.FACTORY_ID);

                    // A blank or unregistered factory id yields a NoOpBlock with empty properties.
                    // The pipeline still builds, and the block stays reachable under its
                    // configured id.
                    PipelineBlockFactory factory = isBlank(factoryId) ? null : pipelineBlockFactories.get(factoryId);
                    PipelineBlock block;
                    if (factory == null) {
                        LOG.errorf("Unknown block type '%s' in pipeline '%s'.", factoryId, resource.getResourceName());
                        block = new NoOpBlock(context, new BasicPropertySet());
                    } else {
                        // create the block from its configuration
                        block = factory.create(context, blockConfig);
                    }
                    // Blocks are keyed by their configured id, so if two configs share an id, only
                    // the later block is kept.
                    blocks.put(blockConfig.get(BLOCK_ID), block);
                }
                blocks.put(NoOpBlock.BLOCK_ID, new NoOpBlock(context, new BasicPropertySet())); // We need a stub block to terminate output mapping
                // The entry block is the starting block's output id, or the NoOpBlock stub when
                // none is set, so a pipeline with no start still has a valid entry.
                pipeline = new SingleThreadAlarmPipeline(
                    pipelinePath,
                    blocks,
                    startingBlockConfig.getOrElse(OUTPUT_ID, NoOpBlock.BLOCK_ID)
                );

                // start the pipeline thread
                pipeline.start();
            } else {
                // A disabled resource still gets an entry, so evaluate can report the event as
                // going to a disabled pipeline instead of an unknown one.
                pipeline = new DisabledPipeline(pipelinePath);
            }

            synchronized (pipelinesLock) {
                // add to final collection
                pipelines.put(pipelinePath, pipeline);
                idToName.put(resourceId, pipelinePath);
            }

        } catch (Exception e) {
            LOG.errorf("Error deserializing PipelineDescriptor from ProjectResource '%s'.", resource.getResourceName(), e);
        } finally {
            MDC.remove("alarm-pipeline");
        }
    }

    private void retirePipelinesFromResources(Collection<ResourceId> deletedResourceIds) {
        // Null or empty input is a no-op.
        if(deletedResourceIds == null || deletedResourceIds.isEmpty()) {
            return;
        }

        for (ResourceId id : deletedResourceIds) {
            synchronized (pipelinesLock) {
                // The pipeline path is put in the MDC only when the id is known, so retirement log
                // lines are tagged with it; retirePipeline ignores ids it has never seen.
                if (idToName.containsKey(id)) {
                    QualifiedPath pipelinePath = idToName.get(id);
                    MDC.put("alarm-pipeline", pipelinePath);
                }
            }

            retirePipeline(id);
            MDC.remove("alarm-pipeline");
        }
    }

    /**
     * Removes the id and its pipeline from both maps and keeps the pipeline in retiredPipelines
     * until its retire callback fires. If no pipeline is found at the path, only the id mapping is
     * dropped.
     */
    private void retirePipeline(ResourceId resourceId) {
        synchronized (pipelinesLock) {
            if (idToName.containsKey(resourceId)) {
                QualifiedPath pipelinePath = idToName.remove(resourceId);
                AlarmPipeline toRetire = pipelines.remove(pipelinePath);
                if (toRetire == null) {
                    return;
                }
                retiredPipelines.add(toRetire);
                // The callback takes the same lock; Java monitors are reentrant, so this works
                // whether retire runs the callback at once or later on another thread.
                toRetire.retire(() -> {
                    synchronized (pipelinesLock) {
                        retiredPipelines.remove(toRetire);
                    }
                });
            }
        }
    }

    /**
     * Fills a missing project from the event's PipelineProject property. If that is still blank,
     * it tries the first component of the pipeline text as a project name; for example,
     * "Plant/Critical" with an existing project Plant gives project=Plant and pipeline=Critical,
     * otherwise it gives the default project and pipeline "Plant/Critical".
     */
    private QualifiedPath normalizePipelinePath(QualifiedPath path, AlarmEvent event) {
        String project = path.getPathComponentOrElse("project", event.get(PipelineProject));
        String pipeline = path.getPathComponentOrElse("pipeline", path.toStringSimple());
        if (isBlank(project)) {
            // no project given: use the first component of the pipeline path if it names an existing project
            StringPath sp = StringPath.parse(pipeline);
            // An empty pipeline path leaves the project blank.
            if (sp.getPathLength() > 0) {
                if (projectExists(sp.getPathComponent(0))) {
                    project = sp.getPathComponent(0);
                    pipeline = sp.subPath(1, sp.getPathLength() - 1).toString();
                } else {
                    project = PipelineProject.getDefaultValue();
                }
            }
        }
        return QualifiedPath.of("project", project, "pipeline", pipeline);
    }

    /**
     * Checks against the project manager's current names on every call.
     */
    private boolean projectExists(String projectName) {
        return context.getGatewayContext().getProjectManager().getNames().contains(projectName);
    }

    @Override
    public void evaluate(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        try {
            QualifiedPath normalizedPipelinePath = normalizePipelinePath(pipelinePath, alarmEvent);
            MDC.put("project", normalizedPipelinePath.getPathComponent("project"));
            MDC.put("alarm-pipeline", normalizedPipelinePath.getPathComponent("pipeline"));
            LOG.debugf(
                "Sending alarm event '%s' to pipeline '%s' (Source: %s)",
                alarmEvent.getId(),
                normalizedPipelinePath, alarmEvent.getSource()
            );
            evaluate(normalizedPipelinePath, alarmEvent, false);
        } finally {
            MDC.remove("project");
            MDC.remove("alarm-pipeline");
        }
    }

    /**
     * Checks run in this order: expired trial, then activity level, then whether the pipeline is
     * known. fromRedundancy is true only for events replayed when this node becomes active.
     */
    protected void evaluate(QualifiedPath pipelinePath, AlarmEvent alarmEvent, boolean fromRedundancy) {

        if (trialExpired) {
            notifyTrialExpired(pipelinePath, alarmEvent);
            return;
        }


        synchronized (pipelinesLock) {
            // Copied into a local, so the check and the log message use the same value even if a
            // redundancy transition writes the field at the same moment.
            final ActivityLevel activityLevel = this.activityLevel;
            if(activityLevel != Active) {
                // The attached Exception records the caller's stack trace in the warning.
                LOG.warnf(
                    "Caller attempted AlarmEvent evaluation " +
                        "ActivityLevel = %s.", activityLevel, new Exception()
                );

                // On a non-active node with redundancy enabled, the event is kept so it can be
                // evaluated once this node becomes active; otherwise it is dropped.
                if(context.getGatewayContext().getRedundancyManager().isRedundancyEnabled()) {
                    // keep the event in the redundant state so it is evaluated once this node becomes active
                    runtimeStateProvider.addAlarmEvent(pipelinePath, alarmEvent);
                }

                return;
            }

            if (pipelines.containsKey(pipelinePath)) {
                if (LOG.isDebugEnabled()) {
                    // The event's id path is built only when debug logging is on.
                    QualifiedPath id = alarmEvent.getSource().extend("almevt", alarmEvent.getId().toString());
                    LOG.debugf("Processing alarm event '%s' against pipeline '%s'", id, pipelinePath);
                }

                AlarmPipeline pipeline = pipelines.get(pipelinePath);

                if (pipeline instanceof DisabledPipeline) {
                    // Events for a disabled pipeline are dropped after logging, and nothing is
                    // stored for replay.
                    logOncePerMinute(LOG, Level.WARN, Level.DEBUG,
                        format("The pipeline '%s' is disabled, alarm event will not be delivered. Event: %s",
                            pipelinePath, alarmEvent));
                } else {
                    // The pipeline receives a fresh instance, while the callback below and the
                    // runtime state use the original event, so the removal matches what was added.
                    AlarmEvent eventInstance = new AlarmEventInstance(alarmEvent);
                    TrackingContext trackingContext = TrackingContext.newRootContext(pipelinePath, eventInstance);

                    // once the tracking context is destroyed, clean up its state and notify the event's pipeline monitor
                    trackingContext.addOnDestroyed(destroyedContext -> {
                        // remove from redundant state if redundancy is enabled
                        if (context.getGatewayContext().getRedundancyManager().isRedundancyEnabled()) {
                            // Removing the record on destroy keeps a finished event from being
                            // replayed after a failover.
                            runtimeStateProvider.removeAlarmEvent(pipelinePath, alarmEvent);
                        }

                        synchronized (trackingContexts) {
                            trackingContexts.remove(pipelinePath, destroyedContext);
                        }
                        // Events that implement AlarmPipelineMonitor are told when their tracking
                        // ends, through onPipelineDropout.
                        if (alarmEvent instanceof AlarmPipelineMonitor apm) {
                            apm.onPipelineDropout();
                        }
                    });

                    // record the event in the redundant state, unless it came from there
                    if (!fromRedundancy && context.getGatewayContext().getRedundancyManager().isRedundancyEnabled()) {
                        runtimeStateProvider.addAlarmEvent(pipelinePath, alarmEvent);
                    }

                    // The context is recorded before dispatch, so the destroy callback finds it to
                    // remove even if the pipeline finishes at once.
                    synchronized (trackingContexts) {
                        trackingContexts.put(pipelinePath, trackingContext);
                    }

                    // send to pipeline
                    pipeline.evaluate(eventInstance, trackingContext);
                }
            } else {
                LOG.debugf(
                    "Received event for unknown pipeline '%s'. Event: '%s'",
                    pipelinePath, alarmEvent.getSource().extend("almevt", alarmEvent.getId().toString())
                );
            }
        }

    }

    /**
     * Skips the pipeline and records a root tracking context under the pipeline's path. A
     * transitioned context is labeled "Trial expired." and then destroyed after 15 seconds through
     * the execution manager, so the status page shows the skipped event for that time.
     */
    private void notifyTrialExpired(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        LOG.debugf(
            "Trial expired, AlarmEvent '%s' destined for pipeline '%s' will not be evaluated.",
            alarmEvent, pipelinePath
        );
        TrackingContext trackingContext = TrackingContext.newRootContext(pipelinePath, alarmEvent);
        trackingContext.addOnDestroyed(destroyedContext -> {
            synchronized (trackingContexts) {
                trackingContexts.remove(pipelinePath, destroyedContext);
            }
        });

        synchronized (trackingContexts) {
            trackingContexts.put(pipelinePath, trackingContext);
        }

        TrackingContext transitionedContext = trackingContext.transition();
        transitionedContext.setBlockName("Trial expired.");
        transitionedContext.setStatus("Trial expired.");

        context.getGatewayContext().getExecutionManager()
            .executeOnce(transitionedContext::destroy, 15, TimeUnit.SECONDS);
    }

    @Override
    public void registerBlockFactory(PipelineBlockFactory factory) {
        // Factories live in a concurrent map and are read only when a pipeline is built, so
        // registering one affects only pipelines built after that.
        pipelineBlockFactories.put(factory.getId(), factory);
    }

    @Override
    public void unregisterBlockFactory(String factoryId) {
        // Pipelines that already exist keep their blocks; a later build that names this id gets a
        // NoOpBlock.
        pipelineBlockFactories.remove(factoryId);
    }

    /**
     * Returns a copy made under the multimap's monitor, so callers can read it while events are
     * added or removed.
     */
    public Multimap<QualifiedPath, TrackingContext> getTrackingContexts() {
        synchronized (trackingContexts) {
            return ArrayListMultimap.create(trackingContexts);
        }
    }


    /**
     * Sends each active, clear or acknowledge notification into the pipeline that the alarm
     * configures for that transition.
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
            // Selects the alarm property that names the pipeline for this transition.
            Property<String> prop = switch (transition) {
                case Active -> ActivePipeline;
                case Clear -> ClearPipeline;
                case Ack -> AckPipeline;
                default -> ClearPipeline; // Unreachable
            };
            String configuredPipeline = alarmEvent.getOrDefault(prop);
            // A blank setting, or one that parseSafe returns null for, means the event is not
            // evaluated.
            QualifiedPath pipelinePath = isBlank(configuredPipeline) ? null : QualifiedPath.parseSafe(configuredPipeline);

            if(pipelinePath!= null) {
                // The event is wrapped together with its transition before normalization and
                // dispatch.
                evaluate(pipelinePath, new AlarmEventInstance(alarmEvent, transition));
            } else {
                if(LOG.isTraceEnabled())
                    LOG.tracef(
                        "Alarm '%s' does not have a valid pipeline configured. Event will not be processed.",
                        alarmEvent.getSource()
                    );
            }
        }

    }

    /**
     * Matches resources of the pipeline descriptor type.
     */
    private static final ResourceFilter PIPELINE_RESOURCE_FILTER =
        new ResourceFilter(1, Collections.singletonList(PipelineDescriptor.RESOURCE_TYPE));

    /**
     * Creates one PipelineLifecycle for each project that holds pipeline resources and scopes it
     * to those resources.
     */
    private class PipelineLifecycleFactory extends ResourceCollectionLifecycleFactory<PipelineLifecycle> {

        PipelineLifecycleFactory(ProjectManager projectManager) {
            super(projectManager);
        }

        @Override
        public PipelineLifecycle createLifecycle(RuntimeResourceCollection project) {
            return new PipelineLifecycle(project);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            return PIPELINE_RESOURCE_FILTER;
        }

        @Override
        public Predicate<RuntimeResourceCollection> getResourceCollectionFilter() {
            // Projects with no pipeline resources get no lifecycle.
            return project -> project.hasResourcesOfType(PipelineDescriptor.RESOURCE_TYPE);
        }
    }

    /**
     * Routes a project's resource events into this manager. Startup, creation and modification all
     * build pipelines, while shutdown and deletion retire them by resource id.
     */
    private class PipelineLifecycle extends ResourceCollectionLifecycle {

        PipelineLifecycle(RuntimeResourceCollection project) {
            super(project);
        }

        @Override
        protected void onStartup(List<Resource> resources) {
            startPipelinesFromResources(resources);
        }

        @Override
        protected void onShutdown(List<ResourceId> resourceIds) {
            retirePipelinesFromResources(resourceIds);
        }

        @Override
        protected void onResourcesCreated(List<Resource> resources) {
            startPipelinesFromResources(resources);
        }

        @Override
        protected void onResourcesModified(List<Resource> resources) {
            // A modification rebuilds the pipeline; startPipelineFromResource retires the previous
            // one first.
            startPipelinesFromResources(resources);
        }

        @Override
        protected void onResourcesDeleted(List<ResourceId> resourceIds) {
            retirePipelinesFromResources(resourceIds);
        }
    }
}
