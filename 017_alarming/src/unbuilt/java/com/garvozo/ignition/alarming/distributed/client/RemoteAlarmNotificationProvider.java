/*
 * Forwards local alarm events and notification requests to an alarm notification service on
 * another server of the gateway network. As an alarm provider it registers an inner listener that
 * queues each alarm transition on a serial queue. Each transition is published to a remote
 * pipeline whose name starts with the target server's name, and the event is tracked by operation
 * id until it is both cleared and acknowledged. onStartup must run first, because it obtains the
 * remote service handle and message queue. An availability change of that service triggers a
 * resync that purges tracked events the remote side no longer holds and fetches the remote
 * profile's details. sendNotification ships a notification context to the remote profile over the
 * message queue and merges the property changes it returns back into the local alarm events.
 */
package com.garvozo.ignition.alarming.distributed.client;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.distributed.common.AlarmEventManifest;
import com.garvozo.ignition.alarming.distributed.common.AlarmNotificationService;
import com.garvozo.ignition.alarming.distributed.common.RemoteNotificationContext;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileDetails;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileResults;
import com.garvozo.ignition.alarming.distributed.server.RemoteProfileIntent;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SerialExecutionQueue;
import com.garvozo.ignition.gateway.alarming.AlarmNotificationProvider;
import com.garvozo.ignition.gateway.alarming.AlarmProvider;
import com.garvozo.ignition.gateway.alarming.AlarmQueryProvider;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.MDC;

public class RemoteAlarmNotificationProvider implements AlarmProvider, AlarmNotificationProvider, ServiceStateListener,
    AlarmNotificationProfile {

    /**
     * Status shared by every instance and reported while the remote alarm notification service is
     * not in the Available state.
     */
    private static final ProfileStatus SVC_UNAVAILABLE = new ProfileStatus(
        ProfileStatus.State.Errored,
        new LocalizedString("alarm.RemoteNotificationProfile.Status.ServiceUnavailable")
    );

    /**
     * Name and enabled flag are copied from the profile record once. When enabled is false,
     * onStartup does nothing and getStatus reports DISABLED.
     */
    private String name;
    private boolean enabled;

    protected LoggerEx logger;
    private GatewayContext context;
    private CentralManager mgr;
    /**
     * The target server's role decides how pipeline prefixes are written and matched: the bare
     * server name when the role is Unspecified, otherwise its encoded form.
     */
    private ServerId targetServer;
    private String targetProfile;
    /**
     * Null until a fetch from the remote service succeeds. maybeSyncProfileDetails only fetches
     * while it is null, so once set it is kept.
     */
    private RemoteProfileDetails targetProfileDetails = null;
    private final RemoteNotificationSettingsRecord settings;

    /**
     * True while a delayed retry of the event sync is pending. Repeated availability signals then
     * do not stack further retries.
     */
    @GuardedBy("this")
    private boolean eventSyncScheduled = false;

    private final AlarmEventProcessor alarmEventProcessor;
    private Service<AlarmNotificationService> alarmService;
    private MessageQueue remoteProfileQueue;
    /**
     * The same path instance is passed to both addListener in onStartup and removeListener in
     * onShutdown.
     */
    private final QualifiedPath alarmPath = new QualifiedPath();
    /**
     * Last pipeline list obtained from the remote side. It is returned unchanged while the service
     * is unavailable or a lookup throws, and it starts out empty.
     */
    private Collection<String> cachedAlarmPipelines = Collections.emptyList();

    /**
     * Cleared in the constructor when the diagnostic message class cannot be loaded.
     * sendNotification then falls back to the plain string-keyed call.
     */
    private boolean useDiagnosticId = true;

    RemoteAlarmNotificationProvider(
        GatewayContext context,
        AlarmNotificationProfileRecord profile,
        RemoteNotificationSettingsRecord settings
    ) {
        this.context = context;
        mgr = context.getGatewayAreaNetworkManager();
        // Server and target profile are fixed for the life of this provider; a settings change
        // needs a new instance.
        targetServer = ServerId.fromString(settings.getServer());
        targetProfile = settings.getTargetProfile();
        name = profile.getName();
        enabled = profile.isEnabled();
        this.settings = settings;

        // Created before startup so the same listener object can be registered and later removed.
        alarmEventProcessor = new AlarmEventProcessor();

        logger = LoggerEx.newBuilder().identObject(profile.getName())
            .build("GatewayNetwork.Remote.Services.AlarmNotification");

        // check whether client supports message diagnostics in place of using the string literal directly
        try {
            // Only the presence of the class on the classpath is tested; the loaded class itself
            // is discarded.
            Class.forName("com.garvozo.metro.api.DiagnosticIdentifier");
        } catch (ClassNotFoundException e) {
            useDiagnosticId = false;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ProfileStatus getStatus() {
        // Checked before the service state because alarmService is only assigned by onStartup for
        // enabled profiles.
        if (!enabled) {
            return ProfileStatus.DISABLED;
        }

        if (alarmService.getState() != ServiceState.Available) {
            return SVC_UNAVAILABLE;
        }

        return ProfileStatus.RUNNING;
    }

    @Override
    public void onStartup() {
        // Startup order: register as provider, obtain the remote service and listen to its state,
        // create the remote queue, then attach the alarm listener so evaluations can find the
        // service and queue.
        if (enabled) {
            context.getAlarmManager()
                .registerAlarmProvider(this);

            alarmService = mgr.getServiceManager().getService(targetServer, AlarmNotificationService.class);
            alarmService.addStateChangeListener(this);

            // Descriptive properties for the message queue created on the target server.
            Properties rpQProps = new Properties();
            rpQProps.put("name", "Remote Notification Block");
            rpQProps.put("friendlyName", "Remote Notification Block");
            rpQProps.put("description", "Dispatches alarm notifications to remote notification pipelines over the " +
                "Gateway Network");

            remoteProfileQueue = mgr.getServer(targetServer)
                .createQueue(rpQProps);

            context.getAlarmManager()
                .addListener(alarmPath, alarmEventProcessor);

            logger.debug("Remote Alarm Notification manager started");

            // Seeds the license flag before the license listener is attached; on its first call it
            // only records the state and logs nothing.
            alarmEventProcessor.reEvaluateLicenseState();
            context.getLicenseManager().addPlatformLicenseStateUpdateListener(alarmEventProcessor);
        } else {
            logger.debug("Will not start remote notification profile, profile is disabled.");
        }
    }

    @Override
    public void onShutdown() {
        // Both handles stay null for a disabled profile, hence the checks before releasing them.
        if (alarmService != null) {
            alarmService.removeStateChangeListener(this);
        }
        if (remoteProfileQueue != null) {
            context.getGatewayAreaNetworkManager()
                .getServer(targetServer)
                .destroyQueue(remoteProfileQueue);
        }

        context.getAlarmManager()
            .unregisterAlarmProvider(this);

        if (context != null) {
            context.getAlarmManager()
                .removeListener(alarmPath, alarmEventProcessor);

            context.getLicenseManager().removePlatformLicenseStateUpdateListener(alarmEventProcessor);
        }

        logger.debugf("[%s] Remote Alarm Notification manager stopped", getName());
    }

    @Override
    public void setContextMap(Map<String, String> contextMap) {
        // A null map clears the logging context instead of installing an empty one.
        if (contextMap != null) {
            MDC.setContextMap(contextMap);
        } else {
            MDC.clear();
        }
    }

    @Override
    public boolean supportsNotification() {
        return true;
    }

    @Override
    public AlarmNotificationProvider getNotificationProvider() {
        return this;
    }

    @Override
    public boolean supportsQuerying() {
        return false;
    }

    @Override
    public AlarmQueryProvider getQueryProvider() {
        return null;
    }

    @Override
    public void serviceStateChanged(ServiceState state) {
        // The passed state is ignored. The handler runs later on the execution manager and reads
        // the current state itself.
        context.getExecutionManager().executeOnce(this::alarmServiceStateChanged);
    }

    private void alarmServiceStateChanged() {
        try {
            logger.debugf("Alarm service state has changed to '%s'", alarmService.getState());
            // Only a transition to Available triggers work; other states are just logged.
            if (alarmService.getState() == ServiceState.Available) {
                maybeSyncAlarmEvents();
                // Resetting to zero makes the 60-second throttle pass at once: now minus 0 is
                // always above 60000.
                lastCTSyncTry = 0; //force ct attempt on server availability
                maybeSyncProfileDetails();
            }
        } catch (Exception e) {
            logger.error("Error validating service state.", e);
        }
    }

    /**
     * Synchronized with the retry lambda so the flag check and reset are atomic. On failure it
     * reschedules itself after the configured retry delay and keeps retrying until a manifest is
     * obtained.
     */
    private synchronized void maybeSyncAlarmEvents() {
        if (!eventSyncScheduled) {
            try {
                // Asks the remote side which events it still holds for this gateway, identified by
                // its own server address.
                AlarmEventManifest currentEvents = alarmService.get()
                    .getCurrentEvents(mgr.getServerAddress()
                        .toString());

                alarmEventProcessor.purgeEntries(currentEvents);
            } catch (Exception ex) {
                LogUtil.logOncePerMinute(logger, Level.ERROR, Level.DEBUG,
                    String.format("Error synchronizing remote pipeline events, retrying in %sms",
                        settings.getRetryDelayMillis()), ex
                );

                eventSyncScheduled = true;
                context.getExecutionManager()
                    .executeOnce(() -> {
                        // Inside the lambda this is the enclosing provider, so the same monitor as
                        // the method guards the flag.
                        synchronized (this) {
                            eventSyncScheduled = false;
                            maybeSyncAlarmEvents();
                        }
                    }, settings.getRetryDelayMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Time in milliseconds of the last attempt to fetch remote profile details; zero means no
     * attempt yet.
     */
    private long lastCTSyncTry = 0;

    /**
     * Fetches the remote profile details at most once per 60 seconds while they are missing. For
     * example, after a failed try at t=1000, a call at t=30000 is skipped (29000 is not above
     * 60000), while one at t=61001 retries. A success stops further attempts.
     */
    private void maybeSyncProfileDetails() {

        if (targetProfileDetails == null && alarmService.getState() == ServiceState.Available) {

            if (System.currentTimeMillis() - lastCTSyncTry > 60000) {
                lastCTSyncTry = System.currentTimeMillis();

                try {
                    targetProfileDetails = alarmService.get()
                        .getProfileDetails(targetProfile);

                    logger.debugf("Remote profile '%s' returned details: %s", targetProfile, targetProfileDetails);

                } catch (Exception e) {
                    // Failures are logged and leave the details null, so the next eligible call
                    // retries.
                    logger.errorf("Error retrieving supported contact types for profile '%s' on gateway '%s' (local " +
                        "profile: '%s'", targetProfile, targetServer.toDescriptiveString(), name, e);
                }
            }

        }
    }

    @Override
    public Collection<String> getAvailablePipelines() {
        Collection<String> ret = cachedAlarmPipelines;
        // Uses the same naming rule as isServerNameMatch, so the names listed here are the ones
        // the evaluation accepts as pipeline settings.
        String serverName = targetServer.getRole() == ServerId.Role.Unspecified ? targetServer.getServerName() :
            targetServer.toEncodedString();

        try {
            if (alarmService.getState() == ServiceState.Available) {
                Collection<String> newSet = alarmService.get()
                    .getAvailablePipelines();

                if (newSet == null) {
                    // A null reply from the remote side is treated as no pipelines and cached as
                    // such.
                    ret = Collections.emptySet();
                } else {
                    // prefix every pipeline name with the server name
                    ret = newSet.stream()
                        .map(p -> serverName + "/" + p)
                        .collect(Collectors.toSet());
                }

                cachedAlarmPipelines = ret;
            }
        } catch (Exception e) {
            logger.error("[" + getName() + "] Error executing remote pipeline lookup.", e);
        }

        return ret;
    }

    /**
     * Listens for local alarm transitions and license changes. It serialises forwarding through
     * its own queue and remembers which events were sent remotely.
     */
    private class AlarmEventProcessor implements AlarmListener, LicenseStateUpdateListener {

        /**
         * Maps an event id to the operation id of the publish that first sent it. Entries leave
         * when the event is cleared and acked, or when purgeEntries finds the remote side dropped
         * them.
         */
        private final Map<UUID, Long> currentEvents = Collections.synchronizedMap(new HashMap<>());
        /**
         * Runs evaluations one at a time, in order, on a single dedicated thread named after the
         * profile. pause and resume are used to hold the backlog while a failed send is retried.
         */
        private final SerialExecutionQueue<Runnable> queue = new SerialExecutionQueue<>(
            Runnable::run,
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("alarm-event-processor-" + name))
        );
        /**
         * Counter that gives each publish and update a larger id than the one before. purgeEntries
         * compares these ids against the manifest's last op id.
         */
        private final AtomicLong opId = new AtomicLong(0L);
        /**
         * Null means the license has not yet been evaluated; only the edge edition consults this
         * flag.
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

        /**
         * On the edge edition events are dropped, with a warning at most once a minute, unless the
         * sync plugin is licensed. The license is evaluated lazily on the first event if not
         * already known.
         */
        private void submitEvaluation(AlarmTransitionEvaluation evaluation) {
            if (PlatformEdition.isEdge()) {
                if (remoteLicensed == null) {
                    remoteLicensed = edgeSyncLicensePresent();
                }

                if (Boolean.FALSE.equals(remoteLicensed)) {
                    LogUtil.logOncePerMinute(logger, Level.WARN,
                        "Edge Sync plugin is not installed. Remote alarm pipelines are not available");
                    return;
                }
            }

            queue.submit(evaluation);
            // When the backlog passes the configured maximum, the queue is resumed, even if a
            // failed send had paused it.
            if (queue.size() > settings.getMaxEvaluationQueueSize()) {
                queue.resume();
            }
        }

        private boolean isServerNameMatch(String server) {
            // Comparison ignores case, so a pipeline prefix of NORTH matches a target named north.
            if (targetServer.getRole() == ServerId.Role.Unspecified) {
                return (targetServer.getServerName()
                    .equalsIgnoreCase(server));
            } else {
                return (targetServer.toEncodedString()
                    .equalsIgnoreCase(server));
            }
        }

        private boolean edgeSyncLicensePresent() {
            // An unactivated license manager counts as unlicensed without asking the plugin.
            if (!context.getLicenseManager().isActivated()) {
                return false;
            } else {
                return EdgePlugin.SYNC.isAvailable(context);
            }
        }

        @Override
        public void licenseStateUpdated(LicenseStateUpdateEvent e) {
            reEvaluateLicenseState();
        }

        /**
         * The first evaluation only records the state. Later ones log when the license is gained
         * or lost and then store the new state; other editions never touch the flag.
         */
        void reEvaluateLicenseState() {
            if (PlatformEdition.isEdge()) {
                boolean edgeSyncLicensed = edgeSyncLicensePresent();
                if (remoteLicensed == null) {
                    remoteLicensed = edgeSyncLicensed;
                    return;
                }

                if (Boolean.TRUE.equals(remoteLicensed) && !edgeSyncLicensed) {
                    logger.info("Edge license changed. Remote alarm pipeline notification is now disabled");
                } else if (Boolean.FALSE.equals(remoteLicensed) && edgeSyncLicensed) {
                    logger.info("Edge license changed. Remote alarm pipeline notification is now enabled");
                }

                remoteLicensed = edgeSyncLicensed;
            }
        }

        /**
         * One queued unit of work: forwards or updates a single alarm event for a single
         * transition.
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

                // Picks the pipeline property matching the transition; any transition other than
                // Active or Ack uses the clear pipeline.
                switch (transition) {
                    case Active:
                        prop = CommonAlarmProperties.ActivePipeline;
                        break;

                    case Ack:
                        prop = CommonAlarmProperties.AckPipeline;
                        break;

                    case Clear:
                    default:
                        prop = CommonAlarmProperties.ClearPipeline;
                        break;
                }

                String pipeline = alarmEvent.getOrDefault(prop);
                // A blank setting yields no parts, so the event is never published for this
                // transition, though it may still be updated below.
                String[] pipelineParts = StringUtils.isBlank(pipeline) ? null : pipeline.split("/");
                try {
                    MDC.put("alarm-name", alarmEvent.getName());
                    MDC.put("alarm-source", alarmEvent.getSource()
                        .toStringSimple());

                    // Requires at least a server part and a pipeline part, with the server part
                    // naming this provider's target. For example, north/Escalate/Sub passes, and
                    // remotePipeline becomes Escalate/Sub, since only the first slash is cut.
                    if (pipelineParts != null && pipelineParts.length >= 2 && isServerNameMatch(pipelineParts[0])) {
                        logger.debugf(
                            "Sending alarm event '%s' to pipeline '%s' on remote server '%s' (Source: %s)",
                            alarmEvent.getId(), pipeline, targetServer, alarmEvent.getSource()
                        );

                        // The id is taken before the publish, and the same value is then stored in
                        // currentEvents.
                        long nextOpId = opId.incrementAndGet();
                        String remotePipeline = pipeline.substring(pipeline.indexOf('/') + 1);

                        alarmService.get()
                            .publishEventToPipeline(
                                mgr.getServerAddress()
                                    .toString(),
                                alarmEvent,
                                remotePipeline,
                                nextOpId
                            );

                        // An event that is already both cleared and acked when it is published is
                        // sent but not tracked, since no later update is expected.
                        if (!clearedAndAcked(alarmEvent)) {
                            currentEvents.put(alarmEvent.getId(), nextOpId);
                            logger.tracef(
                                "Added event '%s' to current remote pipeline " +
                                    "events. Outstanding events: %d",
                                alarmEvent.getId(), currentEvents.size()
                            );
                        }

                    } else if (currentEvents.containsKey(alarmEvent.getId())) {
                        // Events sent earlier keep receiving updates even when this transition has
                        // no pipeline for this server, for example an acknowledgement with a blank
                        // ack pipeline.
                        alarmService.get()
                            .updateEvent(
                                mgr.getServerAddress()
                                    .toString(),
                                alarmEvent,
                                opId.incrementAndGet()
                            );

                        // Tracking ends once the event is both cleared and acknowledged.
                        if (clearedAndAcked(alarmEvent)) {
                            currentEvents.remove(alarmEvent.getId());
                            logger.tracef(
                                "Removed event '%s' from current remote pipeline " +
                                    "events. Outstanding events: %d",
                                alarmEvent.getId(), currentEvents.size()
                            );
                        }
                    }

                } catch (Exception ex) {
                    LogUtil.logOncePerMinute(logger, Level.ERROR, Level.DEBUG,
                        String.format(
                            "Error forwarding alarm event '%s' to remote " +
                                "pipeline '%s', on server '%s'",
                            alarmEvent.getId(), pipeline, targetServer
                        ), ex
                    );

                    // On failure the queue is paused and this evaluation is put back at the head,
                    // so it is retried before later events and order is kept. If the queue is
                    // already at its maximum, the event is dropped instead.
                    queue.pause();
                    if (queue.size() < settings.getMaxEvaluationQueueSize()) {
                        queue.submitToHead(this);
                    } else {
                        logger.warnf("Transition evaluation queue full; dropped " +
                                "alarm event event '%s' destined for remote pipeline '%s' on " +
                                "server '%s'", alarmEvent.getId(), pipeline,
                            targetServer
                        );
                    }

                    // Resumes the queue after the retry delay whether or not the evaluation was
                    // requeued.
                    context.getExecutionManager()
                        .executeOnce(queue::resume, settings.getRetryDelayMillis(), TimeUnit.MILLISECONDS);

                } finally {
                    // Removed in finally so these logging keys do not leak into later tasks on the
                    // same thread.
                    MDC.remove("alarm-name");
                    MDC.remove("alarm-source");
                }
            }
        }

        /**
         * Drops tracked events that the remote manifest does not list, but only those with an op
         * id no greater than the manifest's last op id. For example, with last op id 10, an
         * unlisted entry with id 8 is removed, while one with id 12 was sent after the manifest's
         * snapshot and stays.
         */
        void purgeEntries(AlarmEventManifest aem) {
            // Iterating a synchronized map needs a manual lock on the map itself.
            synchronized (currentEvents) {
                int startSize = currentEvents.size();
                Set<UUID> otherSide = aem.getEventsAsSet();
                currentEvents.entrySet()
                    .removeIf(e -> e.getValue() <= aem.getLastOpId() && !otherSide.contains(e.getKey()));

                logger.debugf("Remote pipeline event cleanup completed. %d items removed.", startSize - currentEvents.size());
            }
        }

        boolean clearedAndAcked(AlarmEvent event) {
            // Both conditions must hold; a cleared but unacknowledged event stays tracked.
            return event.isCleared() && event.isAcked();
        }

    }

    @Override
    public void sendNotification(NotificationContext notificationContext) {
        try {
            // When the service is unavailable, the notification fails at once with the server
            // name, and nothing is sent.
            if (alarmService.getState() != ServiceState.Available) {
                logger.debugf("Will not process notification to remote profile, service state is: %s",
                    alarmService.getState()
                );
                notificationContext.notificationFailed(new LocalizedString(
                    "alarm.RemoteNotificationProfile.ProfileExec" +
                        ".ServiceUnavailable", targetServer.getServerName()
                ));
                return;
            }

            logger.debugf("Starting notification of context '%s'", notificationContext);
            RemoteNotificationContext remoteCtx = new RemoteNotificationContext(notificationContext, targetProfile);
            // Runs when the remote call completes. A local throwable or an unsuccessful result
            // marks the notification failed; a successful result merges property changes and then
            // marks it done.
            BiConsumer<RemoteProfileResults, Throwable> resultHandler = (r, t) -> {
                try {
                    if (t != null) {
                        logger.debug("Local error executing remote profile notification", t);
                        notificationContext.notificationFailed(new LocalizedString(
                            "alarm.RemoteNotificationProfile.ProfileExec" +
                                ".LocalFailure", t.getMessage()
                        ));
                        return;
                    }

                    if (r != null) {
                        logger.debugf(
                            "Received result. Success? %s, Message: %s, Prop Changes: %s",
                            r.isSuccess(), r.getFailureMessage(),
                            Arrays.toString(r.getPropertyChanges())
                        );

                        if (!r.isSuccess()) {
                            notificationContext.notificationFailed(r.getFailureMessage());
                        } else {
                            PropertySet[] diffs = r.getPropertyChanges();

                            // Changes are applied by index, so the array must match the context's
                            // alarm events one-to-one. For example, three events with changes [p,
                            // null, q] merge p into event 0 and q into event 2, while a length of
                            // two applies nothing.
                            if (diffs != null && diffs.length == notificationContext.getAlarmEvents()
                                .size()) {
                                for (int i = 0; i < diffs.length; i++) {
                                    if (diffs[i] != null) {
                                        AlarmEvent event = notificationContext.getAlarmEvents()
                                            .get(i);
                                        event.merge(diffs[i]);
                                        logger.tracef("Merged '%s' into event '%s'", diffs[i], event);
                                    }
                                }
                            } else {
                                logger.debugf("Not setting result property set changes. " +
                                        "Either no modifications returned, or incorrect number. Number of alarms: %d," +
                                        " modifications returned: %d", notificationContext.getAlarmEvents()
                                        .size(),
                                    diffs == null ? 0 : diffs.length
                                );
                            }

                            // Completion is reported on success even when no changes were merged.
                            notificationContext.notificationDone();
                        }
                    }

                } catch (Exception ex) {
                    logger.error("Unexpected error processing notification result for remote alarm profile.", ex);
                    notificationContext.notificationFailed(
                        new LocalizedString("alarm.RemoteNotificationProfile.ProfileExec" +
                            ".LocalFailure", ex.getMessage())
                    );
                }
            };

            // The diagnostic message form is used only when the class check in the constructor
            // succeeded.
            if (useDiagnosticId) {
                remoteProfileQueue.call(
                    Message.buildWithDiagnosticMsg("remote_notif_profile", RemoteProfileIntent.class, remoteCtx),
                    resultHandler
                );
            } else {
                remoteProfileQueue.call("remote_notif_profile", remoteCtx, resultHandler);
            }

        } catch (Exception e) {
            logger.error("Unexpected error processing notification to remote alarm profile.", e);
            notificationContext.notificationFailed(new LocalizedString(
                "alarm.RemoteNotificationProfile.ProfileExec" +
                    ".LocalFailure", e.getMessage()
            ));
        }
    }

    @Override
    public Collection<NotificationProfileProperty<?>> getProperties() {
        // May trigger a throttled fetch; until details arrive the profile exposes no properties.
        maybeSyncProfileDetails();
        return targetProfileDetails == null ?
            Collections.emptyList() :
            targetProfileDetails.getProperties();
    }

    @Override
    public Collection<ContactType> getSupportedContactTypes() {
        // Same throttled fetch as getProperties; no contact types are reported until the details
        // are known.
        maybeSyncProfileDetails();
        return targetProfileDetails == null ?
            Collections.emptyList() :
            targetProfileDetails.getContactTypes();
    }

}
