/*
 * Tracks one remote server for remote tag providers: it keeps that server's providers keyed by
 * lower-cased name, plus the subscription manager, alarm query manager and network services they
 * share. The first providerStarted call runs startup, which looks up the provider and history
 * services and starts the managers. When providerShutdown removes the last provider, shutdown
 * runs. After startup, the connection follows service state events: the listener hands each change
 * to the execution manager, and providerServiceStateChanged maps Available to
 * initializeCommunication and every other state to shutdownCommunication. started means the
 * services are set up, running means the connection is live, and isAvailable needs both.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.distributed.client.RemoteAlarmQueryManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.distributed.TagProviderService;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.tags.distributed.client.compatibility.FallbackService;
import com.garvozo.ignition.gateway.tags.distributed.client.compatibility.TagProviderServiceV7Adapter;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RemoteGateway {

	ServerId remoteServerId;
	/**
	 * Single-thread executor handed out by getExecutor, so tasks submitted through it run one at a
	 * time, in submit order.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Pairs the newer provider service with the older one, which is reached through the V7
	 * adapter; it is null before startup and after shutdown.
	 */
	FallbackService<TagProviderService2> tagProviderService;
	Service<TagHistoryService> tagHistoryService;

	/**
	 * Keys are lower-cased names, so 'Tags' and 'tags' name the same provider; create and
	 * providerShutdown both lower-case the name before the lookup.
	 */
	Map<String, RemoteTagProvider> remoteProviders = new HashMap<>();

	RemoteTagSubscriptionManager subscriptionManager;
	RemoteAlarmQueryManager alarmManager;

	boolean started = false;
	boolean running = false;

	LoggerEx logger;
	GatewayContext context;

	/**
	 * A null remoteServerId leaves both managers null; RemoteGatewayTagManager builds one such
	 * instance for settings with a blank server, and startup returns at once for it.
	 */
	public RemoteGateway(GatewayContext context, ServerId remoteServerId) {
		logger = LoggerEx.newBuilder()
		                 .mdcContext("gw-name", remoteServerId)
		                 .build("GatewayNetwork.Remote.TagProviderGW");
		this.context = context;
		this.remoteServerId = remoteServerId;

		if (remoteServerId != null) {
			subscriptionManager = new RemoteTagSubscriptionManager(context, remoteServerId.getServerName(), "GatewayNetwork.Remote.TagProviderGW.SubscriptionManager");
			alarmManager = new RemoteAlarmQueryManager(context, remoteServerId, LoggerEx.newBuilder()
				.mdcContext("target-gw", remoteServerId.getServerName())
				.build("GatewayNetwork.Remote.TagProviderGW.AlarmManager")
			);
		}
	}

	public boolean isAvailable() {
		return started && running;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	/**
	 * Must run before providers register, because registerProvider and the state listener use the
	 * services set here. If the alarm manager fails to start, the failure is logged and
	 * alarmManager becomes null, so getAlarmManager callers get null; started still becomes true.
	 */
	public void startup(TagSubscriptionModel subModel) {
		if (remoteServerId == null)
			return;

		logger.infof("Starting up remote tag service for gateway '%s'", remoteServerId);

		Service<TagProviderService2> newService = context.getGatewayAreaNetworkManager().getServiceManager().getService(remoteServerId, TagProviderService2.class);
		Service<TagProviderService> oldService = context.getGatewayAreaNetworkManager().getServiceManager().getService(remoteServerId, TagProviderService.class);

		tagProviderService = new FallbackService<>(newService,
		                                           oldService,
		                                           new TagProviderServiceV7Adapter(context, remoteServerId, oldService.get(), subscriptionManager.getSubscriptionIntent()),
		                                           logger);
		// Registering this listener is what later drives initializeCommunication; startup itself
		// never calls it.
		tagProviderService.addStateChangeListener(ssl);

		tagHistoryService = context.getGatewayAreaNetworkManager().getServiceManager().getService(remoteServerId, TagHistoryService.class);

		subscriptionManager.startup(tagProviderService, subModel);
		try {
			alarmManager.startup();
		} catch (Exception e) {
			logger.error(String.format("Error starting remote alarm manager for gateway '%s'", remoteServerId));
			alarmManager = null;
		}
		started = true;
	}

	/**
	 * Runs only when started is true, so a second call does nothing. Both flags are cleared first,
	 * so isAvailable is false while the managers stop. Dropping the services to null makes
	 * getProviderServiceState report ServerUnavailable.
	 */
	public void shutdown() {
		if (started) {
			started = false;
			running = false;

			if (subscriptionManager != null)
				subscriptionManager.shutdown();

			if (alarmManager != null)
				alarmManager.shutdown();

			logger.infof("Shutting down remote tag service for gateway '%s'", remoteServerId);
			tagProviderService.removeStateChangeListener(ssl);
			tagProviderService.shutdown();
			tagProviderService = null;
			tagHistoryService = null;
		}
	}

	/**
	 * A provider with the same lower-cased name is removed and shut down before the new one is
	 * built, so each name keeps at most one provider.
	 */
	public RemoteTagProvider create(String name, RemoteTagProviderSettings settings) {
		String key = name.toLowerCase();
		RemoteTagProvider existing = remoteProviders.remove(key);
		if (existing != null) {
			logger.debugf("Replacing existing remote provider '%s'", key);
			existing.shutdown();
		}

		RemoteTagProvider p = new RemoteTagProvider(name, settings, context, this);
		remoteProviders.put(key, p);
		return p;
	}

	/**
	 * Only the first provider to start passes its subscription model to startup; the models given
	 * by later callers are not used.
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
	 * Removing the last provider shuts down the gateway services; because started is then false,
	 * the next providerStarted runs startup again.
	 */
	public void providerShutdown(String name) {
		remoteProviders.remove(name.toLowerCase());
		subscriptionManager.unregisterProvider(name);
		logger.debugf("[%s] Removed provider '%s'", getGatewayId(), name);
		if (remoteProviders.size() == 0) {
			logger.debugf("[%s] All providers removed, stopping services.", getGatewayId());
			shutdown();
		}
	}

	public RemoteAlarmQueryManager getAlarmManager() {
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
		return tagProviderService == null ? ServiceState.ServerUnavailable : tagProviderService.getState();
	}

	public RemoteTagSubscriptionManager getSubscriptionManager() {
		return subscriptionManager;
	}

	/**
	 * Logs the change, then moves the handling onto the execution manager, so connection setup
	 * does not run on the thread that reported the state.
	 */
	ServiceStateListener ssl = new ServiceStateListener() {
		@Override
		public void serviceStateChanged(ServiceState state) {
			logger.debugf("Tag provider service state has changed to '%s' [server: %s]", state, remoteServerId.toDescriptiveString());
			context.getExecutionManager().executeOnce(() -> providerServiceStateChanged(state));
		}
	};

	protected void providerServiceStateChanged(ServiceState state) {
		if (state == ServiceState.Available) {
			initializeCommunication();
		} else {
			shutdownCommunication();
		}
	}

	/**
	 * initializeCommunication sets this to the caught exception, or to a not-available exception;
	 * a successful connect clears it.
	 */
	Throwable lastError = null;

	/**
	 * Returns at once while running. The service state is checked again because the event may be
	 * stale. If a provider throws, this method schedules itself again after 30 seconds; a retry
	 * that finds the state no longer Available records the error and schedules nothing more.
	 */
	protected void initializeCommunication() {
		if (running) return;

		if (tagProviderService.getState() == ServiceState.Available) {
			try {
				remoteProviders.values().forEach(rtp -> rtp.initializeCommunication());
				subscriptionManager.setConnected(true);
				running = true;
				lastError = null;
				logger.debugf("Remote gateway provider '%s' has connected successfully to the remote server.", getGatewayId());
			} catch (Exception e) {
				logger.error("Error initializing remote tag provider. Will try again in 30 seconds.", e);
				running = false;
				lastError = e;
				context.getExecutionManager().executeOnce(() -> initializeCommunication(), 30, TimeUnit.SECONDS);
			}
		} else {
			running = false;
			lastError = new Exception("The remote service is not available.");
		}
	}

	/**
	 * Returns at once unless running, so repeated non-Available events disconnect the subscription
	 * manager only once.
	 */
	protected void shutdownCommunication() {
		if (!running) return;
		running = false;
		subscriptionManager.setConnected(false);
		logger.debugf("Remote tag provider system has disconnected from gateway '%s'", getGatewayId());
	}
}
