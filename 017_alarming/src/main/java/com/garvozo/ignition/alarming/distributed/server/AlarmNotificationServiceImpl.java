/*
 * Exposes this gateway's alarm pipelines and notification profiles to remote gateways, and
 * forwards their alarm events into local pipelines. Remote calls to publish, update or list events
 * are routed through a single PipelineManager built at construction. If that manager could not be
 * built, every pipeline operation degrades to an empty answer or a debug log instead of failing.
 * Listing and publishing are both filtered by the security configuration's allowed-pipeline
 * patterns. Profile queries bypass the pipeline manager and read the hook's notification manager
 * directly.
 */
package com.garvozo.ignition.alarming.distributed.server;

import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.distributed.common.AlarmEventManifest;
import com.garvozo.ignition.alarming.distributed.common.AlarmNotificationService;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileDetails;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SecuredEntity(id = "alarm_notification_svc",
               nameKey = "alarm.gan.security.services.alarming.n.name",
               configPropDescriptionFactory = ConfigPropFactory.class, configFactory = ConfigPropFactory.class)

public class AlarmNotificationServiceImpl implements AlarmNotificationService,
                                                      SecuredEntityImplementation<ConfigPropFactory.AlarmConfigProps, Void> {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.Alarms.AlarmNotificationService");

    /**
     * Null when construction in configurePipelineManager failed; each pipeline method checks for
     * null before use.
     */
    private PipelineManager pipelineManager;

    private AlarmNotificationGatewayHook hook;

    private final GatewayContext context;

    /**
     * Hook and context must be assigned before configurePipelineManager runs, because it reads
     * both; a failure there leaves the service constructed but without pipeline support.
     */
    public AlarmNotificationServiceImpl(AlarmNotificationGatewayHook hook, GatewayContext context) {
        this.hook = hook;
        this.context = context;
        configurePipelineManager();
    }

    /**
     * @return defined pipelines that the security settings allow.
     */
    public Set<String> getDefinedPipelines() {
        try {
            // An absent or unavailable manager yields an empty set rather than an exception.
            if (pipelineManager == null || !pipelineManager.isAvailable()) {
                return Collections.emptySet();
            }
            List<QualifiedPath> defined = pipelineManager.getGatewayPipelineManager().getPipelineNames();

            Set<String> ret = new HashSet<String>();

            if (defined != null && !defined.isEmpty()) {
                // The security config is fetched once per call and reused for every name in the
                // loop.
                ConfigPropFactory.AlarmConfigProps alarmProps = getClassSecurityConfig();

                for (QualifiedPath qp : defined) {
                    // Filtering is done on the simple string form of each path, and that same
                    // string is what callers receive.
                    String path = qp.toStringSimple();

                    if (alarmProps.isPipelineAllowed(path)) {
                        ret.add(path);
                    }
                }
            }
            return ret;
        } catch (Exception e) {
            // Any exception, including one from the security lookup, is logged and turned into an
            // empty set, so callers cannot tell a failure from having no pipelines.
            logger.error("Error retrieving pipeline names.", e);
        }
        return Collections.emptySet();
    }


    /**
     * Allocates the pipeline manager wrapper around this gateway's alarm pipeline manager.
     */
    protected void configurePipelineManager() {
        try {
            pipelineManager = new PipelineManager(hook.getAlarmPipelineManager(), context);
            logger.infof("Remote Alarm Notification Manager initialized successfully.");
        } catch (Exception e) {
            logger.error("Unable to start the remote notification manager. This server will not be able to process notifications for alarms from remote gateways.", e);
            pipelineManager = null;
        }
    }

    /**
     * The wrapper around this gateway's pipeline manager, or null if it could not be created.
     */
    public PipelineManager getPipelineManager() {
        return pipelineManager;
    }

    /**
     * The null check here duplicates the one inside getDefinedPipelines; the empty result is a
     * List instead of a Set.
     */
    @Override
    public Collection<String> getAvailablePipelines() {
        if (pipelineManager != null) {
            return getDefinedPipelines();
        }
        return Collections.emptyList();
    }

    /**
     * The security check runs before anything reaches the manager, so a rejected pipeline is
     * neither tracked nor evaluated, and the SecurityException propagates to the remote caller;
     * with no manager, no check is made and the event is only logged.
     */
    @Override
    public void publishEventToPipeline(String sourceServer, AlarmEvent event, String pipeline, long opId) {
        if (pipelineManager != null) {
            ConfigPropFactory.AlarmConfigProps alarmProps = getClassSecurityConfig();
            if (!alarmProps.isPipelineAllowed(pipeline)) {
                throw new SecurityException(String.format("Remote alarm pipeline '%s' is not accessible as per security settings.", pipeline));
            }
            pipelineManager.publishEventToPipeline(sourceServer, event, pipeline, opId);
        } else {
            logger.debugf("Alarm event not published, notification is currently unavailable. Event id: '%s'", event.getId());
        }
    }

    /**
     * No pipeline security check applies here; the manager only updates events it already tracks
     * from an earlier publish.
     */
    @Override
    public void updateEvent(String sourceServer, AlarmEvent event, long opId) {
        if (pipelineManager != null) {
            pipelineManager.updateEvent(sourceServer, event, opId);
        } else {
            logger.debugf("Alarm event not updated, notification is currently unavailable. Event id: '%s'", event.getId());
        }
    }

    @Override
    public AlarmEventManifest getCurrentEvents(String sourceServer) {
        AlarmEventManifest ret = null;
        if (pipelineManager != null) {
            ret = pipelineManager.getCurrentEvents(sourceServer);
        }
        // Never returns null: a missing manager or missing manifest becomes one with null ids and
        // op id -1.
        return ret == null ? new AlarmEventManifest(null, -1L) : ret;
    }

    @Override
    public RemoteProfileDetails getProfileDetails(String profile) {
        AlarmNotificationProfile p = hook.getAlarmNotificationManager().getProfile(profile);

        // A disabled profile is reported exactly as if it did not exist, so the caller gets null.
        if (p != null && ProfileStatus.DISABLED == p.getStatus()) {
            p = null;
        }

        // Properties and contact types are copied into new lists before being handed to the remote
        // side.
        RemoteProfileDetails r = p == null ? null : new RemoteProfileDetails(new ArrayList<>(p.getProperties()),
                                                                             new ArrayList<>(p.getSupportedContactTypes()));

        logger.debugf("Profile '%s', returning remote details: [props=%s, contactTypes=%s]",
                profile, (r == null ? null : r.getProperties()),(r == null ? null : r.getContactTypes()));

        return r;
    }


    @Override
    public List<String> getAvailableProfiles() {
        // Returned as a fresh list, so callers may modify it without touching the manager's
        // collection.
        return new ArrayList<String>(hook.getAlarmNotificationManager().getProfileNames());
    }
}
