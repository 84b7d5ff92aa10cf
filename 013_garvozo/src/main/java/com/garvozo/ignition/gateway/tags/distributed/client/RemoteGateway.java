/*
 * Groups the remote tag providers that point at one remote server, so they share one subscription
 * manager, one alarm query manager and one pair of network services. Providers are made through
 * create and stored under their lower-cased name. A providerStarted call made while not started
 * runs startup, which fetches the services, starts both managers and attaches a state listener.
 * That listener turns each service state change into initializeCommunication or
 * shutdownCommunication. When providerShutdown removes the last provider, everything is shut down
 * again.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.distributed.client.RemoteAlarmQueryManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Remote provider group associated with a single Gateway. This class handles the management
 * of the remote tag providers, registered property subscriptions, and subscription updates from all of the spawned
 * remote providers. The remote tag providers for a given gateway all use the same instance of this class.
 * <p>
 * This class controls the {@link TagProviderService2} and {@link TagHistoryService} subscriptions
 * over GAN and manages the subscriptions for all tags registered to the child tag providers.
 */
public class RemoteGateway {
    /**
     * May be null, in which case the constructor builds neither manager and startup returns at
     * once.
     */
    ServerId remoteServerId;
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Service<TagProviderService2> tagProviderService;
    Service<TagHistoryService> tagHistoryService;

    /**
     * Keyed by lower-cased name, so "Plant" and "plant" share one slot; create and
     * providerShutdown both lower-case before touching the map.
     */
    Map<String, RemoteTagProvider> remoteProviders = new HashMap<>();
    /**
     * Created in the constructor when a remote server is known.
     */
    RemoteTagSubscriptionManager subscriptionManager;

    /**
     * Set to null when its startup throws, so callers of getAlarmManager must handle null.
     */
    RemoteAlarmQueryManager alarmManager;

    /**
     * started means the services have been fetched and the managers started; running means
     * communication with the remote service is up; isAvailable needs both.
     */
    boolean started = false;
    boolean running = false;
    LoggerEx logger;
    GatewayContext context;


    /**
     * Hands the state change to the execution manager rather than handling it on the notifying
     * thread.
     */
    ServiceStateListener ssl = new ServiceStateListener() {
        public void serviceStateChanged(ServiceState state) {
            logger.debugf("Tag provider service state has changed to '%s' [server: %s]", state, remoteServerId.toDescriptiveString());
            context.getExecutionManager().executeOnce(() -> providerServiceStateChanged(state));
        }
    };
    /**
     * Null after a successful initializeCommunication; otherwise holds the thrown exception, or a
     * generic one when the service was not Available.
     */
    Throwable lastError = null;

    /**
     * With a non-null server the subscription manager and alarm manager are created here but not
     * started; startup starts them later.
     */
    public RemoteGateway(GatewayContext context, ServerId remoteServerId) {
        logger = LoggerEx.newBuilder().mdcContext("gw-name", remoteServerId).build("GatewayNetwork.Remote.TagProviderGW");
        this.context = context;
        this.remoteServerId = remoteServerId;
        if (remoteServerId != null) {
            subscriptionManager = new RemoteTagSubscriptionManager(context,
                context.getExecutionManager(),
                remoteServerId.getServerName(),
                "GatewayNetwork.Remote.TagProviderGW.SubscriptionManager");
            alarmManager = new RemoteAlarmQueryManager(context, remoteServerId, LoggerEx.newBuilder().mdcContext("target-gw", remoteServerId.getServerName()).build("GatewayNetwork.Remote.TagProviderGW.AlarmManager"));
        }
    }

    public boolean isAvailable() {
        return started && running;
    }

    public ExecutorService getExecutor()
    {
        return executor;
    }

    /**
     * Order matters: the provider service must be fetched before the subscription manager can
     * start with it. An alarm manager failure is logged and the gateway still counts as started.
     */
    public void startup(TagSubscriptionModel subModel) {
        if (remoteServerId == null) {
            return;
        }

        logger.infof("Starting up remote tag service for gateway '%s'", remoteServerId);
        tagProviderService = context.getGatewayNetworkManager().getServiceManager().getService(remoteServerId, TagProviderService2.class);
        // From here on, remote service state changes drive initializeCommunication and
        // shutdownCommunication.
        tagProviderService.addStateChangeListener(ssl);

        tagHistoryService = context.getGatewayNetworkManager().getServiceManager().getService(remoteServerId, TagHistoryService.class);

        subscriptionManager.startup(tagProviderService, subModel);

        try {
            alarmManager.startup();
        } catch (Exception e) {
            logger.error(String.format("Error starting remote alarm manager for gateway '%s'", remoteServerId));
            alarmManager = null;
        }

        // Set last, and never reached for a null server, so started stays false in that case.
        started = true;
    }

    /**
     * Guarded by started, so a repeated call does nothing. The service references are cleared, so
     * afterwards getProviderServiceState reports ServerUnavailable.
     */
    public void shutdown() {
        if (started) {
            started = false;
            running = false;
            if (subscriptionManager != null) {
                subscriptionManager.shutdown();
            }
            if (alarmManager != null) {
                alarmManager.shutdown();
            }

            logger.infof("Shutting down remote tag service for gateway '%s'", remoteServerId);
            tagProviderService.removeStateChangeListener(ssl);
            tagProviderService = null;
            tagHistoryService = null;
        }
    }

    /**
     * An existing provider under the same lower-cased key is removed and shut down before the new
     * one is stored. The new provider receives this gateway so it can reach the shared services.
     */
    public RemoteTagProvider create(String name, RemoteTagProviderSettings config, TagProviderProfileConfig profile) {
        String key = name.toLowerCase();
        RemoteTagProvider existing = remoteProviders.remove(key);
        if (existing != null) {
            logger.debugf("Replacing existing remote provider '%s'", key);
            existing.shutdown();
        }

        var p = new RemoteTagProvider(name, config, profile, context, this);
        remoteProviders.put(key, p);
        return p;
    }

    /**
     * The services start lazily, on the first provider to start rather than in the constructor;
     * each provider is then registered with the shared subscription manager under its local and
     * remote names.
     */
    public void providerStarted(String name, String remoteProvider, TagSubscriptionModel subModel) {
        if (!started) {
            logger.debugf("[%s] First remote provider added, starting gateway services.", getGatewayId());
            startup(subModel);
        }

        logger.debugf("[%s] Registering remote provider '%s'->'%s'", getGatewayId(), name, remoteProvider);
        subscriptionManager.registerProvider(name, remoteProvider);
    }

    /**
     * The map is keyed by the lower-cased name, while the subscription manager is given the name
     * exactly as passed in; an empty map triggers a full shutdown.
     */
    public void providerShutdown(String name) {
        remoteProviders.remove(name.toLowerCase());
        subscriptionManager.unregisterProvider(name);

        logger.debugf("[%s] Removed provider '%s'", getGatewayId(), name);

        if (remoteProviders.isEmpty()) {
            logger.debugf("[%s] All providers removed, stopping services.", getGatewayId());
            shutdown();
        }
    }

    public RemoteAlarmQueryManager getAlarmManager()
    {
        return alarmManager;
    }

    public ServerId getGatewayId() {
        return remoteServerId;
    }

    public Service<TagProviderService2> getProviderService() {
        return tagProviderService;
    }


    public Service<TagHistoryService> getHistoryService() {
        return tagHistoryService;
    }

    public ServiceState getProviderServiceState() {
        // Before startup or after shutdown the reference is null, and ServerUnavailable is
        // reported instead.
        return tagProviderService == null ? ServiceState.ServerUnavailable : tagProviderService.getState();
    }

    public RemoteTagSubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    /**
     * Any state other than Available tears communication down.
     */
    protected void providerServiceStateChanged(ServiceState state) {
        if( state== ServiceState.Available) {
            initializeCommunication();
        }
        else
        {
            shutdownCommunication();
        }

    }

    /**
     * Initializes every provider even after one fails. Example: of three providers, if the second
     * returns false, running ends false, yet the subscription manager is still marked connected. A
     * retry is then scheduled in 30 seconds, and because running is false it reinitializes all
     * three.
     */
    protected void initializeCommunication() {
        if (running) {
            return; // already up and running
        }

        // The state is checked again because it may have changed between the notification and this
        // task running. When the service is not Available no retry is scheduled, and the state
        // listener is left to restart communication.
        if (tagProviderService.getState() == ServiceState.Available) {
            try {
                running = true;
                for(RemoteTagProvider rtp: remoteProviders.values()) {
                    if(!rtp.initializeCommunication()){
                        running = false;
                    }
                }

                subscriptionManager.setConnected(true);
                lastError = null;
                logger.debugf("Remote gateway provider '%s' has connected successfully to the remote server.", getGatewayId());
            }
            catch(Exception e) {
                logger.error("Error initializing remote tag provider. Will try again in 30 seconds.",e);
                running = false;
                lastError = e;
            }

            if(!running) {
                context.getExecutionManager().executeOnce(this::initializeCommunication, 30, TimeUnit.SECONDS);
            }
        }
        else {
            running = false;
            lastError = new Exception("The remote service is not available.");
        }
    }

    /**
     * Only acts when communication is running, so repeated non-Available states only disconnect
     * the subscription manager once.
     */
    protected void shutdownCommunication(){
        if(!running) {
            return;
        }

        running = false;
        subscriptionManager.setConnected(false);

        logger.debugf("Remote tag provider system has disconnected from gateway '%s'", getGatewayId());
    }

    /**
     * Needs a server-backed gateway; subscriptionManager is null when no server id was given.
     */
    public List<TagReference> activeSubscriptions(TagPath path, @Nullable Long activeSince){
        return subscriptionManager.activeSubscriptions(path, activeSince);
    }
}
