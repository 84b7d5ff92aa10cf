/*
 * Serves alarm requests that arrive from other gateways by delegating to the local alarm manager
 * and to a subscription manager obtained for this gateway context. Almost every entry point first
 * checks the platform edition or an available Edge plugin and throws SecurityException when that
 * fails. Acknowledgement and shelving additionally require the matching flag in this entity's
 * security configuration. Cancelling a subscription skips both checks. Creating a subscription
 * also passes along the caller's service version, which is read from the thread-local security
 * context of the current call.
 */
package com.garvozo.ignition.gateway.alarming.distributed.server;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.ShelvedFilter;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.alarming.AlarmManagerImpl;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

@SecuredEntity(
		id = "alm-query",
		nameKey = "gan.security.services.alarming.query",
		configPropDescriptionFactory = ConfigPropFactory.class,
		configFactory = ConfigPropFactory.class
)
public class AlarmQueryProviderServiceImpl implements
		AlarmQueryProviderService,
		SecuredEntityImplementation<ConfigPropFactory.AlarmConfigProps, Void> {

	private static final String EDGE_PLUGIN_MISSING =
			"Plugin missing: an Edge plugin that allows remote alarm access " +
					"is not available on this Edge gateway.";

	private final AlarmManagerImpl ami;
	private final GatewayContext context;

	private final AlarmSubscriptionManager subscriptionManager;

	public AlarmQueryProviderServiceImpl(GatewayContext context) {
		this.context = context;
		// The manager comes from getOrCreateInstance for this context, so shutdown() stops
		// whatever instance that call returned.
		this.subscriptionManager = AlarmSubscriptionManager.getOrCreateInstance(context);
		// The cast assumes the context's alarm manager is an AlarmManagerImpl; any other
		// implementation makes construction fail with a ClassCastException.
		this.ami = (AlarmManagerImpl) context.getAlarmManager();
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	protected int getRemoteVersion() {
		// Reads the version under the "svc_version" key of the current call's security context;
		// when the key is absent, Integer.MAX_VALUE is used, so the caller is treated as newer
		// than any known version.
		SecurityContext securityContext = SecurityContextThreadLocal.instance().get();
		return (int) securityContext.getOrDefault("svc_version", Integer.MAX_VALUE);
	}

	public void shutdown() {
		subscriptionManager.shutdown();
	}

	@Override
	public Set<UUID> acknowledge(Collection<UUID> alarmIds, EventData data) {
		if (!isEditionAllowed()) throw new SecurityException(EDGE_PLUGIN_MISSING);
		if (!canAcknowledge()) throw new SecurityException("Remote alarm acknowledgement is not allowed on this Gateway.");

		return ami.acknowledgeBulk(alarmIds, data);
	}

	@Override
	public boolean acknowledge(UUID id, EventData data){
		if (!isEditionAllowed()) throw new SecurityException(EDGE_PLUGIN_MISSING);
		if (!canAcknowledge()) throw new SecurityException("Remote alarm acknowledgement is not allowed on this Gateway.");

		// Reuses the bulk path with a one-element list and returns true only when acknowledgeBulk
		// hands back an empty set.
		return ami.acknowledgeBulk(List.of(id), data).isEmpty();
	}

	@Override
	public AlarmQueryResult query(AlarmFilter filter) {
		if (!isEditionAllowed()) {
			throw new SecurityException(EDGE_PLUGIN_MISSING);
		}

		return ami.queryStatus(filter);
	}

	@Override
	public UUID createSubscription(ServerId sourceServer, String callbackIntent, String targetTagProvider) {
		if (!isEditionAllowed()) throw new SecurityException("Plugin missing: an Edge plugin that allows remote alarm subscriptions " +
				"is not available on this Edge gateway.");

		// The fourth argument is the caller's version from getRemoteVersion(), which must run on
		// the calling thread for the thread-local context to be present.
		return subscriptionManager.createSubscription(sourceServer,callbackIntent,targetTagProvider,getRemoteVersion());
	}

	@Override
	public boolean validateSubscription(UUID subscriptionId) {
		if (!isEditionAllowed()) throw new SecurityException(EDGE_PLUGIN_MISSING);
		return subscriptionManager.validateSubscription(subscriptionId);
	}

	@Override
	public void cancelSubscription(UUID subscriptionId) {
		//no edition check for cancelling a subscription
		subscriptionManager.cancelSubscription(subscriptionId);
	}

	@Override
	public Boolean shelve(Collection<Path> paths, int timeoutSeconds, QualifiedPath userId) {
		if (!isEditionAllowed()) {
			throw new SecurityException("Plugin missing: an Edge plugin that allows remote alarm shelving " +
					"is not available on this Edge gateway.");
		}
		if (!canShelve()) {
			throw new SecurityException("Remote shelving is not allowed on this Gateway.");
		}

		return ami.shelve(paths, timeoutSeconds, userId);
	}



	@Override
	public List<ShelvedPath> getShelvedPaths() {
		return retrieveShelvedPaths(null);
	}

	@Override
	public List<ShelvedPath> getShelvedPaths(ShelvedFilter filter) {
		return retrieveShelvedPaths(filter);
	}

	private List<ShelvedPath> retrieveShelvedPaths(@Nullable ShelvedFilter filter) {
		if (!isEditionAllowed()) {
			throw new SecurityException(EDGE_PLUGIN_MISSING);
		}

		// A null filter, which is what the no-argument getShelvedPaths() passes, goes to the
		// manager's unfiltered getShelvedPaths(false); any other filter is forwarded as is.
		return filter == null ? ami.getShelvedPaths(false) : ami.getShelvedPaths(filter);
	}

	@Override
	public boolean canAcknowledge() {
		// The flag comes from this entity's security config and reflects only gateway settings,
		// not the requesting user's rights.
		return getClassSecurityConfig().isAckAllowed();
	}

	@Override
	public boolean canShelve() {
		return getClassSecurityConfig().isShelvingAllowed();
	}

	protected boolean isEditionAllowed() {
		// Standard, Maker and Cloud editions always pass; any other edition passes only if at
		// least one of the Enterprise, Sync or IIoT Edge plugins is available.
		return PlatformEdition.isStandard()
				|| PlatformEdition.isMaker()
				|| PlatformEdition.isCloud()
				|| EdgePlugin.ENTERPRISE.isAvailable(context)
				|| EdgePlugin.SYNC.isAvailable(context)
				|| EdgePlugin.IIOT.isAvailable(context);
	}

}
