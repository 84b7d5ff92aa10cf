/*
 * Forwards local alarm transitions to alarm pipelines on remote gateways, using one
 * ServiceContainer per remote server. registerProvider and unregisterProvider track named
 * providers for each server. Starting the first provider creates an AlarmEventProcessor that
 * listens for alarms and license changes, and removing the last one shuts it down. Each transition
 * becomes a queued AlarmTransitionEvaluation that either publishes the event through the remote
 * AlarmNotificationService or updates an event already sent. When the remote service becomes
 * available, its manifest of current events is fetched and reconciled against the locally tracked
 * event ids.
 */
package com.garvozo.ignition.alarming.distributed.client;

import com.garvozo.ignition.alarming.distributed.common.AlarmEventManifest;
import com.garvozo.ignition.alarming.distributed.common.AlarmNotificationService;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SerialExecutionQueue;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;
import org.slf4j.MDC;

public class RemoteGatewayAlarmEventProcessor {

    private final GatewayContext context;

    /**
     * Holds one container per remote server while at least one provider for that server is
     * registered; the entry is removed when the last provider unregisters.
     */
    private final Map<ServerId, ServiceContainer> serviceContainers;

    public RemoteGatewayAlarmEventProcessor(GatewayContext context) {
        serviceContainers = new HashMap<>();
        this.context = context;
    }

    /**
     * Synchronized with unregisterProvider so that container creation, provider counting and
     * removal from the map never interleave.
     */
    public synchronized void registerProvider(
        String name,
        int retryDelayMs,
        int queueSize,
        ServerId serverId,
        Service<AlarmNotificationService> service
    ) {
        // The service passed here is kept only when the container is created; later registrations
        // for the same server reuse the first container and its service.
        ServiceContainer container = serviceContainers.computeIfAbsent(
            serverId,
            it -> new ServiceContainer(context, serverId, service)
        );

        // Registering a name that already exists for this server replaces that provider's retry
        // and queue settings.
        container.addProvider(name, retryDelayMs, queueSize);
    }

    public synchronized void unregisterProvider(String name, ServerId serverId) {
        final ServiceContainer container = serviceContainers.get(serverId);
        if (container != null) {
            // True means the container has already shut down its processor, so it is dropped; a
            // later registration for this server builds a fresh one.
            boolean isShutdown = container.removeProvider(name);
            if (isShutdown) {
                serviceContainers.remove(serverId);
            }
        }
    }

    /**
     * Owns the per-server processor and reacts to the remote service's state changes; its
     * effective retry delay and queue limit are the largest values among its providers.
     */
    private static class ServiceContainer implements ServiceStateListener {

        private final QualifiedPath alarmPath = new QualifiedPath();
        private final GatewayContext context;
        private final ServerId serverId;
        private final Service<AlarmNotificationService> service;
        private final CentralManager mgr;
        private final LoggerEx logger;

        /**
         * Set while a retry of the event sync is pending, so further sync requests do nothing
         * until that retry runs.
         */
        private boolean eventSyncScheduled = false;

        /**
         * Non-null only between startup and shutdown.
         */
        private @Nullable AlarmEventProcessor processor;
        private int retryDelayMs = 0;
        private int queueSize = 0;

        /**
         * Maps each provider name to its own settings; the container runs while this map is
         * non-empty.
         */
        private final Map<String, ProviderSettings> providers;

        private ServiceContainer(
            GatewayContext context,
            ServerId serverId,
            Service<AlarmNotificationService> service
        ) {
            this.providers = new HashMap<>();
            this.context = context;
            this.serverId = serverId;
            this.service = service;
            this.mgr = context.getGatewayNetworkManager();
            this.logger = LoggerEx.newBuilder()
                .identObject(serverId.getServerName()).build("GatewayNetwork.Remote.Services.AlarmNotification");
        }

        public void addProvider(String providerName, int retryDelayMs, int queueSize) {
            providers.put(providerName, new ProviderSettings(retryDelayMs, queueSize));
            recalculateSettings();

            // Startup runs when the put leaves exactly one provider in the map, as it does for the
            // first registration for this server.
            if (providers.size() == 1) {
                startup();
            }
        }

        /**
         * Takes the maximum of each setting over all providers. Example: providers with (1000 ms,
         * 100) and (5000 ms, 50) give retryDelayMs 5000 and queueSize 100. It is called only while
         * the map is non-empty, so the MIN_VALUE seeds are always replaced.
         */
        private void recalculateSettings() {
            int retryDelayMs = Integer.MIN_VALUE;
            int queueSize = Integer.MIN_VALUE;

            for (ProviderSettings settings : providers.values()) {
                retryDelayMs = Math.max(retryDelayMs, settings.retryTimeMs);
                queueSize = Math.max(queueSize, settings.queueSize);
            }

            this.retryDelayMs = retryDelayMs;
            this.queueSize = queueSize;
        }

        /**
         * Fetches the remote side's current events for this gateway's address and reconciles them
         * into the processor. On failure it logs the error and schedules a single retry after
         * retryDelayMs. The retry clears the flag under the same lock before calling back in, and
         * repeats this way until a fetch succeeds.
         */
        private synchronized void maybeSyncAlarmEvents() {
            if (!eventSyncScheduled) {
                try {
                    AlarmEventManifest currentEvents =
                        service.get().getCurrentEvents(mgr.getServerAddress().toString());

                    // The processor is null if shutdown ran before this call, for example when a
                    // scheduled retry fires after the last provider was removed.
                    if (processor != null) {
                        processor.updateEntries(currentEvents);
                    }

                } catch (Exception ex) {
                    LogUtil.logOncePerMinute(logger,
                        Level.ERROR,
                        Level.DEBUG,
                        String.format("Error synchronizing remote pipeline events, retrying in %sms", retryDelayMs),
                        ex
                    );

                    eventSyncScheduled = true;
                    Runnable trySync = () -> {
                        synchronized (this) {
                            eventSyncScheduled = false;
                            maybeSyncAlarmEvents();
                        }
                    };

                    context.getExecutionManager().executeOnce(trySync, retryDelayMs, TimeUnit.MILLISECONDS);
                }
            }
        }

        /**
         * Returns true when this was the last provider, after shutdown has already run; otherwise
         * the remaining providers' settings are recomputed.
         */
        public boolean removeProvider(String providerName) {
            providers.remove(providerName);
            boolean noProviders = providers.isEmpty();
            if (noProviders) {
                shutdown();
            } else {
                recalculateSettings();
            }

            return noProviders;
        }

        /**
         * The processor is created before it is registered with the alarm and license managers.
         * reEvaluateLicenseState seeds its license flag; an alarm that arrives before that point
         * computes the flag lazily in submitEvaluation.
         */
        private void startup() {
            logger.debugf("Starting up alarm event processor for '%s'", serverId.getServerName());
            service.addStateChangeListener(this);

            processor = new AlarmEventProcessor();
            context.getAlarmManager().addListener(alarmPath, processor);
            processor.reEvaluateLicenseState();

            context.getLicenseManager().addPlatformLicenseStateUpdateListener(processor);
        }

        /**
         * Undoes startup's registrations, shuts down the processor's single-thread executor and
         * clears the processor reference.
         */
        private void shutdown() {
            logger.debugf("Shutting down alarm event processor for '%s'", serverId.getServerName());
            service.removeStateChangeListener(this);
            context.getAlarmManager().removeListener(alarmPath, processor);
            context.getLicenseManager().removeLicenseStateUpdateListener(processor);

            if (processor != null) {
                processor.executorService.shutdown();
            }

            processor = null;
        }

        /**
         * Ignores the passed state and hands the work to the gateway's execution manager, so the
         * listener callback makes no remote calls; the handler rereads the current state itself.
         */
        @Override
        public void serviceStateChanged(ServiceState state) {
            context.getExecutionManager().executeOnce(this::alarmServiceStateChanged);
        }

        /**
         * Only a change to Available triggers a sync; failures are logged rather than rethrown
         * because this runs as a detached task.
         */
        private void alarmServiceStateChanged() {
            try {
                logger.debugf("Alarm service state has changed to '%s'", service.getState());
                if (service.getState() == ServiceState.Available) {
                    maybeSyncAlarmEvents();
                }
            } catch (Exception e) {
                logger.error("Error validating service state.", e);
            }
        }

        /**
         * Receives alarm transitions from the alarm manager and forwards them through a queue
         * backed by this server's executor. currentEvents maps each event known to the remote side
         * to the op id assigned when it was published or first seen in a remote manifest.
         */
        private class AlarmEventProcessor implements AlarmListener, LicenseStateUpdateListener {

            /**
             * Synchronized because the executor thread writes to it while updateEntries runs on
             * other threads; updateEntries also locks the map itself so its multi-step reconcile
             * is atomic.
             */
            private final Map<UUID, Long> currentEvents =
                Collections.synchronizedMap(new HashMap<>());

            /**
             * Single-thread executor, named after the remote server, that the queue runs
             * evaluations on.
             */
            private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("alarm-event-processor-" + serverId.getServerName())
            );

            private final SerialExecutionQueue<Runnable> queue =
                new SerialExecutionQueue<>(task -> task.run(), executorService);

            /**
             * Increasing operation counter shared by publishes, updates and reconciliation;
             * updateEntries compares the stored values against the manifest's last op id.
             */
            private final AtomicLong opId = new AtomicLong(0);

            /**
             * Null until first evaluated, then records whether the Edge sync plugin is available;
             * it is only consulted on Edge editions.
             */
            private volatile Boolean remoteLicensed = null;

            @Override
            public void onActive(AlarmEvent alarmEvent) {
                submitEvaluation(new AlarmTransitionEvaluation(alarmEvent, AlarmStateTransition.Active));
            }

            @Override
            public void onClear(AlarmEvent alarmEvent) {
                submitEvaluation(new AlarmTransitionEvaluation(alarmEvent, AlarmStateTransition.Clear));
            }

            @Override
            public void onAcknowledge(AlarmEvent alarmEvent) {
                submitEvaluation(new AlarmTransitionEvaluation(alarmEvent, AlarmStateTransition.Ack));
            }

            @Override
            public void onFinished(AlarmEvent alarmEvent) {
                submitEvaluation(new AlarmTransitionEvaluation(alarmEvent, AlarmStateTransition.Finished));
            }

            @Override
            public void onShelved(AlarmEvent alarmEvent) {
                submitEvaluation(new AlarmTransitionEvaluation(alarmEvent, AlarmStateTransition.Shelved));
            }

            /**
             * On Edge, transitions are dropped with a warning while the sync plugin is
             * unavailable. Otherwise the evaluation is queued, and once more than queueSize
             * evaluations are waiting the queue is resumed, even if a failure had paused it.
             * Example: with queueSize 100, the 101st pending evaluation triggers resume before the
             * retry delay ends.
             */
            private void submitEvaluation(AlarmTransitionEvaluation evaluation) {
                if (PlatformEdition.isEdge()) {
                    if (remoteLicensed == null) {
                        remoteLicensed = edgeSyncLicensePresent();
                    }

                    if (Boolean.FALSE.equals(remoteLicensed)) {
                        LogUtil.logOncePerMinute(logger, Level.WARN,
                            "Edge Sync plugin is not installed. Remote alarm pipelines are not available"
                        );

                        return;
                    }
                }

                queue.submit(evaluation);
                if (queue.size() > queueSize) {
                    queue.resume();
                }
            }

            /**
             * Case-insensitive match of the first pipeline path segment against this container's
             * remote server name.
             */
            private boolean isServerNameMatch(String server) {
                String remoteServer = RemoteAlarmNotificationProvider.getServerName(serverId);
                return remoteServer.equalsIgnoreCase(server);
            }

            private boolean edgeSyncLicensePresent() {
                return EdgePlugin.SYNC.isAvailable(context);
            }

            @Override
            public void licenseStateUpdated(LicenseStateUpdateEvent e) {
                reEvaluateLicenseState();
            }

            /**
             * Does nothing outside Edge editions. On Edge, the first call only records
             * availability; later calls log when availability flips and then store the new value.
             */
            void reEvaluateLicenseState() {
                if (PlatformEdition.isEdge()) {
                    boolean edgeSyncLicensed = edgeSyncLicensePresent();
                    if (remoteLicensed == null) {
                        remoteLicensed = edgeSyncLicensed;
                    } else {
                        if (Boolean.TRUE.equals(remoteLicensed) && !edgeSyncLicensed) {
                            logger.info("Edge license changed. Remote alarm pipeline notification is now disabled");
                        } else if (Boolean.FALSE.equals(remoteLicensed) && edgeSyncLicensed) {
                            logger.info("Edge license changed. Remote alarm pipeline notification is now enabled");
                        }

                        remoteLicensed = edgeSyncLicensed;
                    }
                }
            }

            /**
             * One queued unit of work that decides, for a single alarm transition, whether to
             * publish it to the remote server, update it there, or ignore it.
             */
            private class AlarmTransitionEvaluation implements Runnable {

                private final AlarmEvent alarmEvent;
                private final AlarmStateTransition transition;

                AlarmTransitionEvaluation(AlarmEvent alarmEvent, AlarmStateTransition transition) {
                    this.alarmEvent = alarmEvent;
                    this.transition = transition;
                }

                @Override
                public void run() {
                    Property<String> prop;
                    // Active, Ack and Clear read their own pipeline setting; Finished and Shelved
                    // use a fresh BasicProperty instead.
                    switch (transition) {
                        case Active: prop = CommonAlarmProperties.ActivePipeline;  break;
                        case Ack:    prop = CommonAlarmProperties.AckPipeline;     break;
                        case Clear:  prop = CommonAlarmProperties.ClearPipeline;   break;
                        default:     prop = new BasicProperty<>();
                    }

                    logger.debugf("Evaluating alarm transition for remote server pipeline. {Event: %s, Transition: %s}",
                        alarmEvent, transition
                    );

                    String pipeline = alarmEvent.getOrDefault(prop);
                    // Pipeline settings take the form server/pipeline. Example: "SiteB/Escalation"
                    // splits into ["SiteB", "Escalation"]; a blank setting yields null, which
                    // skips the publish branch.
                    String[] pipelineParts = StringUtils.isBlank(pipeline) ? null : pipeline.split("/");
                    try {
                        // The alarm name and source stay in the logging MDC for this evaluation
                        // only and are removed in the finally block, because the executor thread
                        // is reused for other events.
                        MDC.put("alarm-name", alarmEvent.getName());
                        MDC.put("alarm-source", alarmEvent.getSource().toStringSimple());
                        // Publishes only when the pipeline has at least two segments and the first
                        // one names this server; other transitions of events already sent are
                        // forwarded as updates instead.
                        if (pipelineParts != null && pipelineParts.length >= 2 &&
                            isServerNameMatch(pipelineParts[0])
                        ) {
                            logger.debugf(
                                "Sending alarm event '%s' to pipeline '%s' on remote server '%s'. {Source: %s}",
                                alarmEvent.getId(), pipeline, serverId, alarmEvent.getSource()
                            );

                            long nextOpId = opId.incrementAndGet();
                            // Strips everything up to the first slash, so "SiteB/Escalation/Night"
                            // is sent as "Escalation/Night".
                            String remotePipeline = pipeline.substring(pipeline.indexOf('/') + 1);
                            service.get().publishEventToPipeline(
                                mgr.getServerAddress().toString(),
                                alarmEvent,
                                remotePipeline,
                                nextOpId
                            );

                            // Recording the op id after a successful publish sends later
                            // transitions of this event through the update branch and lets
                            // updateEntries compare the id with the remote last op id.
                            currentEvents.put(alarmEvent.getId(), nextOpId);
                            logger.tracef("Added event '%s' to current remote pipeline events. Outstanding events: %d",
                                alarmEvent.getId(), currentEvents.size()
                            );
                        } else if (currentEvents.containsKey(alarmEvent.getId())) {
                            logger.debugf("Updating current alarm event '%s' to remote server '%s'. {Source: %s}",
                                alarmEvent.getId(),
                                serverId,
                                alarmEvent.getSource()
                            );

                            // Updates also draw a new op id, but the stored value remains the one
                            // from the publish.
                            service.get().updateEvent(
                                mgr.getServerAddress().toString(),
                                alarmEvent,
                                opId.incrementAndGet()
                            );

                            // Finished is the last tracked transition, so after it the event is no
                            // longer forwarded as an update.
                            if (AlarmStateTransition.Finished.equals(transition)) {
                                currentEvents.remove(alarmEvent.getId());
                                logger.tracef("Removed event '%s' from current remote pipeline events. " +
                                        "Outstanding events: %d",
                                    alarmEvent.getId(), currentEvents.size()
                                );
                            }
                        }
                    } catch (Exception ex) {
                        LogUtil.logOncePerMinute(
                            logger,
                            Level.ERROR,
                            Level.DEBUG,
                            String.format(
                                "Error forwarding alarm event '%s' to remote pipeline '%s', on server '%s'",
                                alarmEvent.getId(),
                                pipeline,
                                serverId
                            ),
                            ex
                        );

                        // Pausing holds back further evaluations until the resume scheduled below.
                        // While the queue has room, the failed evaluation goes back to the head so
                        // order is kept; otherwise it is dropped with a warning. Example: with
                        // queueSize 50 and 50 evaluations waiting, the event is dropped.
                        queue.pause();
                        if (queue.size() < queueSize) {
                            queue.submitToHead(this);
                        } else {
                            logger.warnf(
                                "Transition evaluation queue full; dropped alarm event " +
                                "event '%s' destined for remote pipeline '%s' on server '%s'",
                                alarmEvent.getId(), pipeline, serverId
                            );
                        }

                        // Resumes after the effective retry delay, at which point the re-queued
                        // evaluation runs first.
                        context.getExecutionManager().executeOnce(queue::resume, retryDelayMs, TimeUnit.MILLISECONDS);
                    } finally {
                        MDC.remove("alarm-name");
                        MDC.remove("alarm-source");
                    }
                }
            }

            /**
             * Reconciles tracked events with the remote manifest under the map's lock. An entry is
             * dropped when its op id is at most the manifest's last op id and the remote no longer
             * lists it. Newer entries are kept because the remote may not have processed them yet,
             * and remote events not tracked locally get a fresh op id. Example: local {A:5, B:9},
             * last op id 7, remote {C}: A is removed, B kept and C added.
             */
            void updateEntries(AlarmEventManifest aem) {
                synchronized (currentEvents) {
                    int startSize = currentEvents.size();

                    Set<UUID> otherSide = aem.getEventsAsSet();
                    currentEvents.entrySet().removeIf(e ->
                        e.getValue() <= aem.getLastOpId() && !otherSide.contains(e.getKey())
                    );

                    int removedSize = startSize - currentEvents.size();

                    otherSide.forEach(uuid ->
                        currentEvents.computeIfAbsent(uuid, key -> opId.incrementAndGet())
                    );

                    // Adds the removals back to isolate growth from the second step: start 2,
                    // after removal 1, after adds 2, so (2 + 1) - 2 = 1 added.
                    int addedSize = (currentEvents.size() + removedSize) - startSize;

                    logger.debugf("Remote pipeline event updates completed. %d items removed. %d items added.",
                        removedSize, addedSize
                    );
                }
            }
        }

        /**
         * Settings a single provider registered with; the container combines them in
         * recalculateSettings.
         */
        private static class ProviderSettings {
            final int retryTimeMs;
            final int queueSize;

            private ProviderSettings(int retryTimeMs, int queueSize) {
                this.retryTimeMs = retryTimeMs;
                this.queueSize = queueSize;
            }
        }
    }
}
