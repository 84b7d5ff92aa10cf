/*
 * Forwards alarm notifications from this gateway to a named notification profile on another
 * gateway over the gateway network, acting both as a local alarm provider and as a notification
 * profile. onStartup has to run before the notification calls: when the profile is enabled, it
 * registers with the alarm manager, looks up the remote AlarmNotificationService, listens for
 * changes in that service's state, takes a shared message queue and registers with the remote
 * event processor, and onShutdown undoes these steps. sendNotification wraps the context for the
 * target profile and sends it through the queue, and a callback then completes or fails the
 * original context, merging any property changes that come back into its events. The remote
 * profile's details and pipeline names are fetched on demand and cached.
 */
package com.garvozo.ignition.alarming.distributed.client;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.distributed.common.AlarmNotificationService;
import com.garvozo.ignition.alarming.distributed.common.RemoteNotificationContext;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileDetails;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileResults;
import com.garvozo.ignition.alarming.distributed.server.RemoteProfileIntent;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmNotificationProvider;
import com.garvozo.ignition.gateway.alarming.AlarmProvider;
import com.garvozo.ignition.gateway.alarming.AlarmQueryProvider;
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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.slf4j.MDC;

public class RemoteAlarmNotificationProvider implements AlarmProvider, AlarmNotificationProvider, ServiceStateListener,
                                                        AlarmNotificationProfile {

    /**
     * This is the status reported while the remote alarm service is in any state other than
     * Available.
     */
    private static final ProfileStatus SVC_UNAVAILABLE = new ProfileStatus(ProfileStatus.State.Errored,
            new LocalizedString("alarm.RemoteNotificationProfile.Status.ServiceUnavailable"));

    private final String name;
    private final boolean enabled;

    protected LoggerEx logger;

    private final GatewayContext context;
    private final CentralManager mgr;
    private final RemoteNotificationProfileExtensionPoint.SharedMessageQueueFactory messageQueueProducer;
    private final ServerId targetServer;
    private final String targetProfile;
    /**
     * Stays null until a fetch from the remote service succeeds; once set, it is never fetched
     * again.
     */
    private RemoteProfileDetails targetProfileDetails = null;

    private final RemoteNotificationProfileConfig config;
    private final RemoteGatewayAlarmEventProcessor remoteAlarmEventProcessor;

    private Service<AlarmNotificationService> alarmService;
    private MessageQueue remoteProfileQueue;
    /**
     * Holds the last pipeline set fetched successfully, which is returned while the service is
     * unavailable or a lookup fails; it starts out empty.
     */
    private Collection<String> cachedAlarmPipelines = Collections.emptyList();
    // False when the metro API has no DiagnosticIdentifier class
    private boolean useDiagnosticId = true;

    RemoteAlarmNotificationProvider(GatewayContext context,
                                    RemoteNotificationProfileExtensionPoint.SharedMessageQueueFactory messageQueueProducer,
                                    RemoteGatewayAlarmEventProcessor remoteAlarmEventProcessor,
                                    String name,
                                    boolean enabled,
                                    RemoteNotificationProfileConfig config) {
        this.context = context;
        this.mgr = context.getGatewayNetworkManager();
        this.messageQueueProducer = messageQueueProducer;
        this.remoteAlarmEventProcessor = remoteAlarmEventProcessor;
        this.config = config;
        // If the configured server string parses to null, an empty ServerId is used instead, so
        // targetServer is never null.
        targetServer = Objects.requireNonNullElse(ServerId.fromString(config.getServer()), new ServerId(""));
        targetProfile = config.getRemoteInfo().getTargetProfile();
        this.name = name;
        this.enabled = enabled;
        this.logger = LoggerEx.newBuilder().identObject(name).build("GatewayNetwork.Remote.Services.AlarmNotification");
        // This probe only checks whether the class can be loaded; if it is absent,
        // sendNotification falls back to the call form that takes the intent name and payload
        // directly.
        try {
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
    public String getProfileType() {
        return "RemoteNotificationProfileType";
    }

    @Override
    public ProfileStatus getStatus() {
        // The disabled check comes first because alarmService is assigned only in onStartup when
        // the profile is enabled.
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
        // All setup happens only when the profile is enabled, so for a disabled profile
        // alarmService and remoteProfileQueue stay null.
        if (enabled) {

            context.getAlarmManager().registerAlarmProvider(this);

            alarmService = mgr.getServiceManager().getService(targetServer, AlarmNotificationService.class);
            // From this point the service reports state changes to serviceStateChanged, which is
            // what triggers the first fetch of profile details.
            alarmService.addStateChangeListener(this);

            Properties rpQProps = new Properties();
            rpQProps.put("name", "Remote Notification Block");
            rpQProps.put("friendlyName", "Remote Notification Block");
            rpQProps.put("description",
                    "Dispatches alarm notifications to remote notification pipelines over the Gateway Network");
            // The queue comes from a shared factory with this provider as the referencing owner,
            // and onShutdown releases it through removeReference.
            remoteProfileQueue = messageQueueProducer.getMessageQueue(context, targetServer, rpQProps, this);

            // The provider is registered with the event processor under its profile name and
            // target server, using the retry delay and maximum evaluation queue size from the
            // advanced config.
            remoteAlarmEventProcessor.registerProvider(name,
                    config.getAdvanced().getRetryDelayMillis(),
                    config.getAdvanced().getMaxEvaluationQueueSize(),
                    targetServer,
                    alarmService);

            logger.debug("Remote Alarm Notification manager started");

        } else {
            logger.debug("Will not start remote notification profile, profile is disabled.");
        }

    }

    @Override
    public void onShutdown() {
        // This runs whether or not the profile was enabled, and the null checks cover the fields
        // that onStartup sets only for an enabled profile.
        remoteAlarmEventProcessor.unregisterProvider(name, targetServer);
        if (alarmService != null) {
            alarmService.removeStateChangeListener(this);
        }
        if (remoteProfileQueue != null) {
            messageQueueProducer.removeReference(remoteProfileQueue, this);
        }
        context.getAlarmManager().unregisterAlarmProvider(this);

        logger.debugf("[%s] Remote Alarm Notification manager stopped", getName());
    }

    /**
     * Provides the ability to populate the thread local context with some data from the creator of this provider
     *
     * @param contextMap the map to apply to the thread local
     */
    @Override
    public void setContextMap(Map<String, String> contextMap) {
        // A null map clears the thread's logging context instead of setting it.
        if (contextMap != null) {
            MDC.setContextMap(contextMap);
        }
        else {
            MDC.clear();
        }
    }

    @Override
    public Optional<AlarmNotificationProvider> getNotificationProvider() {
        return Optional.of(this);
    }

    @Override
    public Optional<AlarmQueryProvider> getQueryProvider() {
        return Optional.empty();
    }

    @Override
    public void serviceStateChanged(ServiceState state) {
        // The work is passed to the execution manager so the listener callback returns at once,
        // and the handler reads the current state rather than the state passed in.
        context.getExecutionManager().executeOnce(this::alarmServiceStateChanged);
    }

    private void alarmServiceStateChanged() {

        try {

            logger.debugf("Alarm service state has changed to '%s'", alarmService.getState());

            if (alarmService.getState() == ServiceState.Available) {
                // Resetting the last attempt time to zero bypasses the one-minute throttle,
                // because the current time minus zero is far above 60000, so details are fetched
                // as soon as the service becomes Available.
                lastCTSyncTry = 0;
                maybeSyncProfileDetails();
            }
        } catch (Exception e) {
            logger.error("Error validating service state.", e);
        }

    }

    /**
     * Records the time in milliseconds of the last attempt to fetch profile details; zero means no
     * attempt has been made.
     */
    private long lastCTSyncTry = 0;

    /**
     * The attempt time is recorded before the remote call, so a failed attempt also throttles
     * retries. For example, a failed attempt at 100000 ms blocks a call at 150000 ms, since 50000
     * is not above 60000, while a call at 160001 ms tries again.
     */
    private void maybeSyncProfileDetails() {
        // Only retrieve it if we don't already / only try once every 1 minute
        if (targetProfileDetails == null &&
                alarmService.getState() == ServiceState.Available &&
                ((System.currentTimeMillis() - lastCTSyncTry) > 60_000)) {

            lastCTSyncTry = System.currentTimeMillis();

            try {
                targetProfileDetails = alarmService.get().getProfileDetails(targetProfile);
                logger.debugf("Remote profile '%s' returned details: %s", targetProfile, targetProfileDetails);
            } catch (Exception e) {
                logger.errorf("Error retrieving supported contact types for profile '%s' on gateway '%s' (local profile: " +
                        "'%s'", targetProfile, targetServer.toDescriptiveString(), name, e);
            }
        }
    }

    /**
     * Names are returned with the server name as a prefix, so pipeline "Alarms" on server "gw1"
     * becomes "gw1/Alarms". A null reply from the remote side yields an empty set and also
     * replaces the cache, while an unavailable service or an exception returns the previous cache.
     */
    public Collection<String> getAvailablePipelines() {
        Collection<String> ret = cachedAlarmPipelines;
        String serverName = getServerName(targetServer);

        try {

            if (alarmService.getState() == ServiceState.Available) {

                Collection<String> newSet = alarmService.get().getAvailablePipelines();

                // Prepend the server name
                if (newSet == null) {
                    ret = Collections.emptySet();
                } else {
                    ret = newSet.stream().map(p -> serverName + "/" + p).collect(Collectors.toSet());
                }

                // Set our cached value
                cachedAlarmPipelines = ret;
            }

        } catch (Exception e) {
            logger.error("[" + getName() + "] Error executing remote pipeline lookup.", e);
        }

        return ret;
    }

    static String getServerName(ServerId server) {
        // A server with an Unspecified role is identified by its plain server name, and any other
        // server by its encoded string form.
        return server.getRole() == ServerId.Role.Unspecified ? server.getServerName() : server.toEncodedString();
    }

    @Override
    public void sendNotification(NotificationContext notificationContext) {

        try {

            // When the service is not Available, the context is failed at once with the target
            // server's name in the message and nothing is sent.
            if (alarmService.getState() != ServiceState.Available) {
                logger.debugf("Will not process notification to remote profile, service state is: %s",
                        alarmService.getState());
                notificationContext.notificationFailed(
                        new LocalizedString("alarm.RemoteNotificationProfile.ProfileExec.ServiceUnavailable",
                                targetServer.getServerName()));
                return;
            }

            logger.debugf("Starting notification of context '%s'", notificationContext);
            RemoteNotificationContext remoteCtx = new RemoteNotificationContext(notificationContext, targetProfile);

            // The callback fails the context with the message of a local Throwable; otherwise a
            // result decides between failure, using the remote failure message, and completion.
            BiConsumer<RemoteProfileResults, Throwable> resultHandler = (r, t) -> {
                try {

                    if (t != null) {
                        logger.debug("Local error executing remote profile notification", t);
                        notificationContext.notificationFailed(
                                new LocalizedString("alarm.RemoteNotificationProfile.ProfileExec.LocalFailure",
                                        t.getMessage()));
                    } else if (r != null) {
                        logger.debugf("Received result. Success? %s, Message: %s, Prop Changes: %s", r.isSuccess(),
                                r.getFailureMessage(), Arrays.toString(r.getPropertyChanges()));
                        if (!r.isSuccess()) {
                            // Fail!
                            notificationContext.notificationFailed(r.getFailureMessage());
                        } else {
                            // Succeed and optionally process the property changes
                            PropertySet[] diffs = r.getPropertyChanges();
                            // Changes are merged only when there is exactly one entry per alarm
                            // event, matched by index, and null entries are skipped. For example,
                            // three events with two changes returned means nothing is merged, but
                            // the notification still counts as done.
                            if (diffs == null || diffs.length != notificationContext.getAlarmEvents().size()) {
                                logger.debugf("Not setting result property set changes. Either no modifications " +
                                                "returned, " +
                                                "or incorrect number. Number of alarms: %d, modifications returned: %d",
                                        notificationContext.getAlarmEvents().size(),
                                        diffs == null ? 0 : diffs.length);
                            } else {
                                for (int i = 0; i < diffs.length; i++) {
                                    if (diffs[i] != null) {
                                        AlarmEvent e = notificationContext.getAlarmEvents().get(i);
                                        e.merge(diffs[i]);
                                        logger.tracef("Merged '%s' into event '%s'", diffs[i], e);
                                    }
                                }
                            }

                            notificationContext.notificationDone();
                        }
                    }

                } catch (Exception e) {
                    logger.error("Unexpected error processing notification result for remote alarm profile.", e);
                    notificationContext.notificationFailed(
                            new LocalizedString("alarm.RemoteNotificationProfile.ProfileExec.LocalFailure",
                                    e.getMessage()));
                }
            };

            // Both branches use the same intent name and result handler; only the diagnostic-aware
            // branch also names RemoteProfileIntent as the message class.
            if (useDiagnosticId) {
                remoteProfileQueue.call(Message.buildWithDiagnosticMsg("remote_notif_profile",
                        RemoteProfileIntent.class, remoteCtx), resultHandler);
            } else {
                remoteProfileQueue.call(
                        "remote_notif_profile",
                        remoteCtx,
                        resultHandler);
            }

        } catch (Exception e) {
            // Any exception while the request is built or sent fails the context locally with the
            // exception message.
            logger.error("Unexpected error processing notification to remote alarm profile.", e);
            notificationContext.notificationFailed(
                    new LocalizedString("alarm.RemoteNotificationProfile.ProfileExec.LocalFailure", e.getMessage()));
        }
    }

    @Override
    public Collection<NotificationProfileProperty<?>> getProperties() {
        // Each call may start a remote fetch if no details are cached yet and the throttle has
        // passed, and it returns an empty list until a fetch succeeds.
        maybeSyncProfileDetails();
        return targetProfileDetails == null ? Collections.emptyList() : targetProfileDetails.getProperties();
    }

    @Override
    public Collection<ContactType> getSupportedContactTypes() {
        maybeSyncProfileDetails();
        // The contact types come from the same cached details as getProperties, so the list stays
        // empty until those details have been fetched.
        return targetProfileDetails == null ? Collections.emptyList() : targetProfileDetails.getContactTypes();
    }

    @Override
    public boolean isLocal() {
        return false;
    }
}
