package com.garvozo.ignition.gateway.sqltags.distributed.server;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.browsing.TagInfoResult;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.TagProviderMetaImpl;
import com.garvozo.ignition.common.sqltags.model.RuntimeQuality;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.sqltags.model.TagInfo;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.distributed.TagProviderService;
import com.garvozo.ignition.gateway.sqltags.distributed.common.PropertyChange;
import com.garvozo.ignition.gateway.sqltags.distributed.common.SubscriptionUpdate;
import com.garvozo.ignition.gateway.sqltags.distributed.common.TagChange;
import com.garvozo.ignition.gateway.sqltags.distributed.common.TagUpdate;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;
import com.garvozo.ignition.gateway.tags.distributed.server.TagProviderServiceImpl2;
import com.garvozo.metro.api.CallableEntityUtils;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 *  Legacy tag provider service that adapts calls onto the newer tag provider service. It supports tag
 *  read/write/browse/subscribe, but not tag editing.
 *
 *  Subscription updates are delivered to the remote gateway over a private update queue; if a delivery
 *  fails, the subscription is terminated and the client may re-subscribe.
 */
public class TagProviderServiceImpl implements TagProviderService {

	
	/**
	 *  How long a subscription may go without being validated by the remote side before it expires.
	 */
	protected static final Long SESSION_TIMEOUT = 1000L * 60L * 60L;  // 1 Hr

	
	/**
	 *  How often (ms) subscriptions are checked for expired sessions and changed access rights.
	 */
	protected static final int SUB_VALIDATION_TIMER         = 1000 * 10; 

	/* Value published for subscribed tags of providers that the subscriber may not read. */
	private static final QualifiedValue QV_ACCESS_DENIED = new BasicTagValue(null, DataQuality.ACCESS_DENIED);


	/**
	 * The counter is shared by all instances and is used only to make log ids unique.
	 */
	protected static final AtomicLong SUB_ID = new AtomicLong();

	GatewayContext                    context;

	SubscriptionManager               subManager;

	LoggerEx                          logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.Tags.Service");
	TagProviderServiceImpl2           target;


	public TagProviderServiceImpl(GatewayContext context, TagProviderServiceImpl2 target) {
		this.context = context;
		this.target = target;
		subManager = new SubscriptionManager();
		subManager.startup();
	}

	/**
	 * When the security context has no version entry, the remote side is treated as the newest
	 * version, Integer.MAX_VALUE.
	 */
	protected int getRemoteVersion() {
		SecurityContext sCtx = (SecurityContext) SecurityContextThreadLocal.instance().get();
		Integer version = (Integer) sCtx.getOrDefault("svc_version", Integer.MAX_VALUE);
		return version;
	}

	public void shutdown() {
		subManager.shutdown();
	}

	@Override
	public TagProviderMeta getInformation(String provider) {
		logger.debugf("getInformation('%s')", provider);
		TagProviderProps props = target.getProperties(provider);
		if( props == null ) 
			return null;

		TagProviderMetaImpl meta = new TagProviderMetaImpl(provider, "");

		if(props.getAllowedTypes().contains(TagTypeDescriptor.UDT_TYPE))
			meta.setFlag(512);
		meta.setFlag(64);
		return meta;
	}

	
	@Override
	public List<String> getProviders() {
		logger.debugf("getProviders()");
		return target.getProviders();
	}
	

	@Override
	public List<QualifiedValue> read(List<TagPath> paths) {
		return read(paths, null, true);
	}

	public List<QualifiedValue> read(List<TagPath> paths, AuthenticatedUser user, boolean isSystem) {
		return target.read(paths.stream().map(TagPath::upgrade).collect(Collectors.toList()),null).stream().map(BasicTagValue::fromQualifiedValue).collect(Collectors.toCollection(ArrayList::new));
	}

	@Override
	public List<Quality> write(List<WriteRequest<TagPath>> writes) {
		return write(writes, null, true);
	}

	public List<Quality> write(List<WriteRequest<TagPath>> writes, AuthenticatedUser user, boolean isSystem) {
		logger.debugf("write() user:[%s] : %s", user, writes);
		// Targets and values come from two streams over the same list, so value i pairs with path
		// i.
		return target.write(
			writes.stream().map((wr) -> wr.getTarget().upgrade()).collect(Collectors.toList()),
			writes.stream().map((wr) -> BasicQualifiedValue.fromObject(wr.getValue())).collect(Collectors.toList()),
			null
		).stream().map(DataQuality::getQualityFor).collect(Collectors.toCollection(ArrayList::new));
	}

	
	/**
	 * Returns the tag provider security configuration attached to the current security context.
	 */
	protected TagProviderSecurityConfig getSecurityConfig() {
		SecurityContext sec = (SecurityContext) SecurityContextThreadLocal.instance().get();
		TagProviderSecurityConfig cfg = (TagProviderSecurityConfig) sec.get("secEnt_class_cfc");
		return cfg;
	}


	protected boolean isSupportedObjectType(TagObjectType type) {
		return type == TagObjectType.Folder || type == TagObjectType.AtomicTag || type == TagObjectType.UdtInstance || type == TagObjectType.UdtType; 
	}
	
	/**
	 * Browses the children of the given path, returning them as legacy tag definitions. The "_types_" folder
	 * is hidden at the provider root.
	 *  
	 * @param tagPath the path to browse
	 * @return the child tags, or null if the browse did not return good quality
	 */
	@Override
	public List<Tag> browse(TagPath tagPath) {
		logger.debugf("browse('%s')", tagPath);
		Results<NodeDescription> modern = target.browse(tagPath.upgrade(), null, null);
		// A non-good browse returns null rather than an empty list, and getTag treats null as "not
		// found".
		if( !modern.getResultQuality().isGood() ) {
			logger.debugf("browse returned quality of '%s'", modern.getResultQuality());
			return null;
		}
		List<Tag> ret = new ArrayList<>();
		for( NodeDescription i : modern.getResults() ) {
			if( !isSupportedObjectType(i.getObjectType()) )
				continue;
			// A path length of 0 is the provider root, the only level where "_types_" is hidden.
			if( tagPath.getPathLength() <= 0 && "_types_".equalsIgnoreCase(i.getName()) )
				continue;
			ret.add(TagDefinition.fromNodeDescription(i));
		}
		return ret;
	}


	/**
	 *  Browses the given path, optionally recursively, and converts the results into legacy tag info.
	 */
	@Override
	public BrowseResults<TagInfoResult> browseTagInfo(QualifiedPath root, boolean recursive, BrowseFilter filter) {
		logger.debugf("browseTagInfo('%s', %s, %s)", root, recursive, filter);
		// A recursive browse without a filter gets a default one. A supplied filter has its
		// recursive flag overwritten.
		if(recursive && filter == null)
			filter = new BrowseFilter();
		if(filter != null)
			filter.setRecursive(recursive);

		com.garvozo.ignition.common.tags.model.TagPath tp = QualifiedPathUtils.toTagPathNew(root);

		// A root that cannot be converted to a tag path yields an empty result.
		if( tp == null )
			return new BrowseResults<>(Collections.emptyList());

		Results<NodeDescription> modern = target.browse(tp, filter, null);
		if( !modern.getResultQuality().isGood() ) {
			return new BrowseResults<>(modern.getResultQuality().isGood() ? DataQuality.GOOD_DATA : DataQuality.OPC_BAD_DATA);
		}
		List<TagInfoResult> r = new ArrayList<>();
		for( NodeDescription i : modern.getResults() ) {
			if( tp.getPathLength() <= 0 && "_types_".equalsIgnoreCase(i.getName()) )
				continue;
			// Child paths are built from the converted root plus the node name.
			r.add(new TagInfoResult(
				new TagInfo(
					QualifiedPathUtils.fromTagPathNew(tp.getChildPath(i.getName())),
					BasicTagValue.fromQualifiedValue(i.getCurrentValue()),
					TagType.fromTagObjectType(i.getObjectType()),
					i.getDataType().legacyDataType(),
					new Flags(),
					new RuntimeQuality()
				)
			));
		}
		return new BrowseResults<TagInfoResult>(r);
	}

	
	public TagEditResources getTagEditResources(String provider, String driver) {
		return null;
	}

	
	public TagDiagnostics getTagDiagnostics(TagPath tagPath) {
		// The same warning is returned for every path, with the value UNKNOWN.
		TagDiagnostics td = new TagDiagnostics(tagPath, TagValue.UNKNOWN, null);
		td.getDiagnostics().addMessage("Newer Version", 
			String.format(
				"The remote provider is a newer version of %s. It will can support tag read/write/subscribe," + 
				"but does not support tag editing." 
				,BundleUtil.get().getPlatformName()
			), 
			DiagnosticsSample.DiagnosticLevel.WARN
		);
		return td;
	}


	@Override
	public void modifySubscription(String callbackServer, String callbackIntent, long currentId, TagPath[] addedPaths, TagPath[] removedPaths) {
		subManager.modifySubscription(callbackServer, callbackIntent, currentId, addedPaths, removedPaths);
	}

	@Override
	public void cancelSubscription(String callbackServer, String callbackIntent) {
		subManager.cancelSubscription(callbackServer, callbackIntent);
	}

	@Override
	public SubscriptionState validateSubscription(String callbackServer, String callbackIntent, long currentId, long crc) {
		return subManager.validateSubscription(callbackServer, callbackIntent, currentId, crc);
	}


	protected class SubscriptionManager {
		final LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.Services.TagProviderService.SubscriptionManager");
		final Map<String, Subscription> serverSubscriptions = Maps.newConcurrentMap(); // Key is the callback server and callback intent.

		public void startup() {
			// The validation timer is registered only when a gateway context is present.
			if(context != null)
				context.getExecutionManager().register("GWNetwork-TagProviderService", "SUB_VALIDATION", this::internalValidation, SUB_VALIDATION_TIMER);
		}

		public void shutdown() {
			if(context != null)
				context.getExecutionManager().unRegister("GWNetwork-TagProviderService", "SUB_VALIDATION");
			serverSubscriptions.values().forEach(Subscription::shutdown);
		}

		public void modifySubscription(String callbackServer, String callbackIntent, long currentId, TagPath[] addedPaths, TagPath[] removedPaths) {
			// A new Subscription starts in its constructor, which creates the remote update queue.
			// The remote version is captured only when the entry is first created and is not
			// refreshed on later calls.
			Subscription s = serverSubscriptions.computeIfAbsent(key(callbackServer, callbackIntent), k -> new Subscription(k, ServerId.fromString(callbackServer), callbackIntent, currentId, getRemoteVersion()));

			// A different session id means the remote side started over. restart empties allPaths,
			// so every path passed to modifyPaths below is treated as new.
			if( s.getSessionId() != currentId ) {
				logger.debugf("Restarting session '%s/%s' for session id '%s'", callbackServer, callbackIntent, currentId);
				s.restart(currentId);
			}

			s.modifyPaths(addedPaths, removedPaths);
		}

		
		public void cancelSubscription(String callbackServer, String callbackIntent) {
			cancelSubscription(key(callbackServer, callbackIntent));
		}

		protected void cancelSubscription(String key) {
			Subscription s = serverSubscriptions.remove(key);
			if( s != null )
				s.shutdown();
		}

		
		/*
		 *  Periodically validates every subscription, removing and shutting down those that have expired
		 *  or that no longer pass the security check.
		 */
		public void internalValidation() {	
			synchronized(serverSubscriptions) {
				Iterator<Map.Entry<String, Subscription>> itr = serverSubscriptions.entrySet().iterator();
				while(itr.hasNext()) {
					Subscription s = itr.next().getValue();
					if( !s.internalValidation() ) {
						// The entry is removed before shutdown, so a later validateSubscription
						// for this key returns UnknownSubscription.
						itr.remove(); // The remote subscription will then detect its not valid when it next validates.
						s.shutdown();
					}
				}
			}
		}

		/**
		 * Make sure the subscription actually exists, and that the tags we think we are subscribed to match the remote side.
		 */
		public SubscriptionState validateSubscription(String callbackServer, String callbackIntent, Long currentId, long crc) {
			Subscription s = serverSubscriptions.get(key(callbackServer, callbackIntent));
			// An unknown key reports UnknownSubscription rather than creating a subscription.
			return (s == null ? SubscriptionState.UnknownSubscription : s.validate(crc, currentId));
		}


		/**
		 * The key is case-insensitive, so ("GW1", "Tags") and ("gw1", "TAGS") both map to
		 * "gw1_tags".
		 */
		protected String key(String callbackServer, String callbackIntent) {
			return (callbackServer + "_" + callbackIntent).toLowerCase();
		}


		/**
		 * Represents an in-progress subscription that we are managing. 
		 */
		protected class Subscription { 
			String            key; // the key used to manage in the map
			String            logId;
			ServerId          ssi;
			String            callbackIntent;
			long              currentId;
			MessageQueue      updateQueue;
			/**
			 * This holds every requested path, including those of providers without read access.
			 */
			Set<TagPath>      allPaths = new HashSet<>();
			Map<String, Map<TagPath,SubscribedTag>>    okProviderPaths  = new HashMap<>(); // Paths of providers that may be read
			Map<String, Map<TagPath,SubscribedTag>>    badProviderPaths = new HashMap<>(); // Paths of providers without read access
			volatile boolean  running = false;
			int               remoteVersion;

			// Security checks are based on this security context.
			SecurityContext                             secContext;
			com.garvozo.ignition.common.tags.model.SecurityContext tagSecContext; 
			/**
			 * A new subscription counts as active from the moment it is created.
			 */
			long                                        lastValidation = System.currentTimeMillis();


			public Subscription(String key, ServerId ssi, String callbackIntent, long currentId, int remoteVersion) {
				this.key = key;
				logId = String.format("%s:%s", key, SUB_ID.incrementAndGet());
				this.ssi = ssi;
				this.currentId = currentId;
				this.callbackIntent = callbackIntent;
				this.remoteVersion = remoteVersion;
				startup();
				
			};

			
			public long getSessionId() {
				return currentId;
			}

			
			/**
			 * The old queue is destroyed and all local subscriptions are dropped before a new
			 * queue is created for the new session id.
			 */
			public void restart(long newSessionId) {
				shutdown();
				this.currentId = newSessionId;
				startup();
			}


			protected  com.garvozo.ignition.common.tags.model.SecurityContext getCurrentTagSecurityContext() {
				// Pull from security config, then additionally apply zones.
				TagProviderSecurityConfig cfg = (TagProviderSecurityConfig) target.getClassSecurityConfig(secContext);

				// The role set holds only the impersonation role from the provider security
				// config. The zones come from the calling thread's current context.
				ImmutableSet<String> roles = ImmutableSet.of(cfg.getImpersonationRole());
				ImmutableSet<String> zones = ImmutableSet.copyOf(context.getSecurityZoneManager().getZonesForCurrentContext());
				return com.garvozo.ignition.common.tags.model.SecurityContext.fromRolesAndZones(roles, zones);
			}

			
			/*
			 *  Refreshes the security context from the current remote call and records the call as activity
			 *  that keeps the session alive.
			 */
			protected void updateSecurityContext() {
				// This must be called on the thread of a remote call, because the security context
				// is taken from a thread-local.
				secContext = (SecurityContext) SecurityContextThreadLocal.instance().get();

				com.garvozo.ignition.common.tags.model.SecurityContext tsc = getCurrentTagSecurityContext();
				if( !Objects.equal(tagSecContext, tsc) ) {
					logger.debugf("[%s] Tag security context changed %s=>%s", logId, tagSecContext, tsc);
				}

				tagSecContext = tsc;
				touchValidation();
			}

			
			protected void touchValidation() {
				lastValidation = System.currentTimeMillis();
			}


			public void startup() {
				updateSecurityContext();

				Properties updateQueueProps = new Properties();
				updateQueueProps.setProperty("name",         "_tagUpdateQueue_");
				updateQueueProps.setProperty("synchronous",  "true");
				updateQueueProps.setProperty("description",  "Dispatches tag subscription updates to remote tag subscribers");
				updateQueueProps.setProperty("impl",         TagUpdateQueue.class.getName());
				// The queue carries the current session id, so a new queue is created with the new
				// id on every restart.
				updateQueueProps.setProperty("_cur_sub_id",  Long.toString(currentId));

				updateQueue = context.getGatewayAreaNetworkManager().getServer(ssi).createQueue(updateQueueProps);

				running = true;
				logger.debugf("[%s] Subscription created. Target queue is '%s'. Remote service version is: %s (current version: %s)", 
					logId, updateQueue.getId(), remoteVersion, CallableEntityUtils.getCurrentVersion(TagProviderService.class)
				);
			}


			public void shutdown() {
				try {
					synchronized (this) {
						// running is cleared first, so postUpdate calls from tag events still in
						// flight are dropped. Only paths of readable providers are unsubscribed,
						// since denied ones were never subscribed.
						running = false;
						for( Map<TagPath,SubscribedTag> prov : okProviderPaths.values() ) {
							synchedUnsubscribe(prov.values());
						}
						okProviderPaths.clear();
						allPaths.clear();
						badProviderPaths.clear();
						if (updateQueue != null)
							context.getGatewayAreaNetworkManager().getServer(ssi).destroyQueue(updateQueue);
					}
					logger.debugf("[%s] Subscription canceled.", logId);
				}
				catch (Exception e) {
					// Errors are logged rather than thrown, so callers such as the validation loop
					// keep processing the remaining subscriptions.
					logger.errorf("[%s] Error shutting down subscription.", logId, e);
				}
			}


			/**
			 * Called regularly to ensure we're not retaining subscriptions to stuff we have no business keeping. 
			 * Basically, if the third party hasn't polled us asking if this subscription is still valid, we
			 * assume we don't really care anymore and that we can drop the subscriptions.
			 */
			public boolean internalValidation() {
				// The timeout is 1000 * 60 * 60 = 3,600,000 ms. The check runs every 10,000 ms, so
				// a session can outlive the timeout by up to about one timer period.
				if( System.currentTimeMillis() - lastValidation > SESSION_TIMEOUT ) {
					logger.warnf("[%s] The subscription session has expired, no activity has expired after %s", logId, FormatUtil.formatDurationSince(lastValidation));
					return false;
				}

				// Even if someone is still polling to keep the session alive, we need to eventually make sure
				// that they still have security to talk to us
				try {
					// Just throws an exception if security is wrong
					IgnitionGateway.get().getGatewayNetworkSecurityManager().checkEntityAccess(secContext, TagProviderServiceImpl.class);
				}
				catch( Exception ex ) {
					logger.warn(String.format("[%s] Security validation exception occured, subscription is no longer valid.", logId), ex);
					return false;
				}

				// Verify security for providers and their paths in each part of our subscription set
				TagProviderSecurityConfig provSec = (TagProviderSecurityConfig) target.getClassSecurityConfig(secContext);
				synchronized(this) {
					// While a provider is valid, subscribe its tags to the local one, else don't.
					List<String> toChange = new ArrayList<>();
					for( String p : badProviderPaths.keySet() ) {
						if( target.canRead(p, provSec) ) {
							logger.debugf("Provider '%s' has been granted access rights, will subscribe tags to local system", p);
							toChange.add(p);
						}
					}
					toChange.forEach(name -> providerAccessChanged(name, true));
					toChange.clear();
					for( String p : okProviderPaths.keySet() ) {
						if( !target.canRead(p, provSec) ) {
							logger.debugf("Provider '%s' access rights have been revoked, will unsubscribe tags from local system", p);
							toChange.add(p);
						}
					}
					toChange.forEach(name -> providerAccessChanged(name, false));
					toChange.clear();
				}
				return true;
			}


			/**
			 * Called when the third party wants to know if this subscription is still valid. Checks that the session id
			 * matches and that the set of subscribed paths matches the third party's checksum.
			 *  
			 * @param crc a checksum of the set of paths the third party thinks we're subscribed to
			 * @param sessionId the query session id.
			 * 
			 * @return the state of the subscription
			 */
			public SubscriptionState validate(long crc, long sessionId) {
				// Each validate call refreshes the security context and resets the inactivity
				// timer, even when the result is a mismatch. The call must run on the remote
				// call's thread, because the context is read from a thread-local.
				updateSecurityContext();
				synchronized (this) {
					if( currentId != sessionId ) {
						logger.warnf("[%s] The remote subscription id does not match, the tag subscriptions will be re-synchronized.", logId);
						return SubscriptionState.UnknownSubscription; // Their session is not actually valid
					}

					// See if the set of paths matches from the third party, if they've missed updates they'll think they have a different list.
					if( CRCUtil.crc(allPaths) != crc ) {
						logger.warnf("[%s] The remote subscription checksum does not match, the tag subscriptions will be re-synchronized.", logId);
						return SubscriptionState.CRCMismatch; // The third party missed our updates somehow and need to resync.
					}
					return SubscriptionState.OK; // The sub is valid
				}
			}


			/**
			 *  Make changes to the local view of the subscription
			 *  
			 * @param added the paths to subscribe to
			 * @param removed the paths to unsubscribe from
			 */
			public void modifyPaths(TagPath[] added, TagPath[] removed) {
				updateSecurityContext();
				long start = System.currentTimeMillis();
				synchronized(this) {
					// After shutdown, changes are ignored. Only restart sets running back to true.
					if( !running ) {
						logger.warnf("[%s] Attempted to modify subscription that has already been shut down.", logId);
						return;
					}

					if( added != null ) {
						Set<TagPath> addedSet = Sets.newHashSet(added);
						// Duplicates within added collapse in the set, and already subscribed
						// paths are skipped, so each path is subscribed at most once.
						List<TagPath> reallyNew = new ArrayList<>(Sets.difference(addedSet, allPaths)); // Filter out paths that we are already subscribed to.
						if( reallyNew.size() > 0 ) {
							allPaths.addAll(reallyNew);
							Map<String, Set<TagPath>> bySource = breakupBySource(reallyNew);
							List<SubscribedTag> newST = new ArrayList<>();
							// For each provider we could be subscribing to, determine if we're allowed before we bother
							for( Map.Entry<String, Set<TagPath>> e : bySource.entrySet() ) {
								// Paths of providers we may not access go to the "bad provider" set and are not subscribed.
								boolean accessOk = target.canAccessProvider(e.getKey());
								Map<TagPath,SubscribedTag> provTagSubs = (accessOk ? okProviderPaths : badProviderPaths).computeIfAbsent(e.getKey(), k -> new  HashMap<>()); // Get tags for this provider.
								for( TagPath p : e.getValue() ) { // For each path of that provider
									if( !provTagSubs.containsKey(p) ) {
										SubscribedTag t = new SubscribedTag(p);
										provTagSubs.put(p, t);

										if( accessOk ) // Subscribed below, together with the other new tags
											newST.add(t);
										else { // Otherwise, publish an access denied value instead of subscribing.
											// The access-denied value is published at once, so the
											// remote side receives a value for the path even
											// though it is not subscribed locally.
											t.updateValue(QV_ACCESS_DENIED);
										}
									}
								}
								if( accessOk )  
									logger.debugf("[%s] Subscribed to %d tag paths for provider '%s'.", logId, e.getValue().size(), e.getKey());
								else
									logger.debugf("[%s] %d tag paths for provider '%s' do not have read access, will not be subscribed.", logId, e.getValue().size(), e.getKey());
							}
							synchedSubscribe(newST);
						}
					}
					
					if( removed != null ) {
						Set<TagPath> removedSet = Sets.newHashSet(removed);
						// Only paths currently held are removed. Unknown paths in removed are
						// ignored.
						List<TagPath> reallyRemoved = new ArrayList<>(Sets.intersection(removedSet, allPaths)); // Filter out already removed/non-subscribed paths.
						if( reallyRemoved.size() > 0 ) {
							allPaths.removeAll(reallyRemoved);
							Map<String, Set<TagPath>> bySource = breakupBySource(reallyRemoved);

							List<SubscribedTag> stRemove = new ArrayList<>();
							// For each source, only paths in okProviderPaths were actually subscribed; paths in
							// badProviderPaths are simply dropped.
							for( Map.Entry<String, Set<TagPath>> e : bySource.entrySet() ) {
								Map<TagPath,SubscribedTag> tempPaths = okProviderPaths.get(e.getKey());
								if( tempPaths != null ) {
									for( TagPath p : e.getValue() ){// For each path of that provider
										SubscribedTag t = tempPaths.remove(p);
										if( t != null )
											stRemove.add(t);
									}
									logger.debugf("[%s] Unsubscribed from %d tag paths for source '%s'.", logId, e.getValue().size(), e.getKey());
								} else {
									tempPaths = badProviderPaths.get(e.getKey());
									if( tempPaths != null ) {
										// Removes all removed paths, including those of other providers, which is harmless.
										for( TagPath p : reallyRemoved ) {
											tempPaths.remove(p);
										}
									}
								}
							}
							synchedUnsubscribe(stRemove);
						}
					}
				}

				// allPaths is read outside the lock here, and only for the trace message.
				if( logger.isTraceEnabled()) {
					logger.tracef("[%s] Subscription modification took %s. Current path set size: %d", logId, FormatUtil.formatDurationSince(start), allPaths.size());
				}
			}

			
			/**
			 * This is where we subscribe to the local tag manager
			 * 
			 * @param tags the tags to subscribe
			 */
			@SuppressWarnings({ "unchecked" })
			protected void synchedSubscribe(Collection<SubscribedTag> tags){
				if( tags == null || tags.isEmpty() )
					return;

				List<com.garvozo.ignition.common.tags.model.TagPath> paths = new ArrayList<>(); 
				List<TagChangeListener> listeners = new ArrayList<>();
				for( SubscribedTag t : tags ) {
					paths.add(t.bvPath); // Subscribe to the browse value of the tag
					listeners.add(t);
				}
				
				// Listeners are matched to paths by list index, so both lists must be built in the
				// same order.
				context.getTagManager().subscribeAsync(paths, listeners);
			}


			/**
			 * Unsubscribes the tags from the local tag manager.
			 */
			@SuppressWarnings({ "unchecked" })
			protected void synchedUnsubscribe(Collection<SubscribedTag> tags){
				if( tags == null || tags.isEmpty() )
					return;

				List<com.garvozo.ignition.common.tags.model.TagPath> paths = new ArrayList<>(); 
				List<TagChangeListener> listeners = new ArrayList<>();
				for( SubscribedTag t : tags ) {
					paths.add(t.bvPath); // Browse value path used for the subscription
					listeners.add(t);
				}

				context.getTagManager().unsubscribeAsync(paths, listeners);
			}


			protected Map<String, Set<TagPath>> breakupBySource(Collection<TagPath> paths) {
				Map<String, Set<TagPath>> ret = new HashMap<>();
				for( TagPath p : paths )
				{
					// Paths are grouped by source, which is the provider name used as the key in
					// okProviderPaths and badProviderPaths.
					ret.computeIfAbsent(p.getSource(), k -> new HashSet<>()).add(p);
				}
				return ret;
			}

			/**
			 * @param toAllowed true if rights are being changed to allowed, false if rights are being revoked.
			 */
			protected void providerAccessChanged(String provider, boolean toAllowed) {
				synchronized (this) {
					// A provider's whole path map is moved between okProviderPaths and
					// badProviderPaths. Only paths in okProviderPaths are ever subscribed to the
					// local tag manager.
					Map<TagPath,SubscribedTag> tags = (toAllowed ? badProviderPaths.remove(provider) : okProviderPaths.remove(provider));
					if( tags == null ) {
						logger.warnf("Unable to find tags for provider '%s' after security rights changed.", provider);
						return;
					}
					if( toAllowed ) {
						okProviderPaths.put(provider, tags);
						synchedSubscribe(tags.values());
						logger.debugf("[%s] Subscribed to %d tag paths.", logId, tags.size());
					} else {
						badProviderPaths.put(provider, tags);
						synchedUnsubscribe(tags.values());
						for( SubscribedTag t : tags.values() ) {
							t.updateValue(QV_ACCESS_DENIED);
						}
					}
				}
			}


			/**
			 * Sends a tag update to the remote subscriber over the update queue.
			 */
			protected void postUpdate(TagUpdate update) {
				MessageQueue target;
				// The lock is held only long enough to read the queue. The send happens outside
				// it, because handleUpdateResult can call cancelSubscription, which reaches
				// shutdown and synchronizes on this subscription.
				synchronized (this) { // Only hold the lock while reading the queue, not while sending
					if( !running || updateQueue == null ) {
						logger.tracef("[%s] Tag change event received on subscription that has already been shutdown.", logId);
						return;
					}
					target = updateQueue;
				}
				if( target instanceof TagUpdateQueue ) {
					target.call(callbackIntent, update, this::handleUpdateResult);
				} else { // We should always be using the TagUpdateQueue, but if we're not we need the original model delivery
					logger.tracef("Sending update on non-optimal standard queue.");
					target.call(callbackIntent, new SubscriptionUpdate(currentId, new TagUpdate[]{update}), this::handleUpdateResult);
				}
			}


			/**
			 * The result of the update - either success, or some kind of error has occured. If we've received an error, we also
			 * need to shut down this subscription as we've apparently lost connection to the client and their session is terminating, so there
			 * is no reason to continue keeping this refrerence.
			 *
			 * @param res the result code, 0 on success
			 * @param err the error, if any
			 */
			protected void handleUpdateResult(Integer res, Throwable err) {
				try {
					// Delivery counts as successful only with result code 0 and no error. A null
					// result code is treated as a failure.
					if (res != null && res.intValue() == 0 && err == null) {
						logger.tracef("[%s] Subscription update delivered successfully.", logId);
					}
					else {
						if( err == null )
							logger.debug(String.format("[%s] Error code '%s' received while delivering value updates. Running: %s", logId, res, running));
						else {
							// When the queue is shutdown and a transient message subscription is still active,
							// the call will get interrupted and error out. We should basically not care and not have any alarms
							// when this is the case
							if( !running && (err instanceof CancellationException) ) {
								logger.tracef("[%s] Message cancelled due to subscription cancellation.", logId);
							}
							else {
								logger.debug(String.format("[%s] Error received while delivering value updates. Running: %s", logId, running), err);
							}
						}
						// The subscription is cancelled only while it is still running. Failures
						// reported after shutdown, such as cancelled in-flight messages, are only
						// logged.
						if (running) {
							logger.infof("[%s] Error delivering subscription updates. The remote gateway may not be available, or the session may be expired. Turn this logger to debug for full error information.", logId);
							// This removes the subscription from the manager's map and shuts it
							// down. The remote side sees UnknownSubscription on its next
							// validation.
							cancelSubscription(key); // Shutdown now.
						}
					}
				}
				catch (Exception e) {
					logger.error("Unexpected error handling operation result.", e);
				}
			}


			/**
			 * Represents a tag that is bound to the system TagManager through its browse value. 
			 */
			protected class SubscribedTag  implements TagChangeListener {

				TagPath source;
				com.garvozo.ignition.common.tags.model.TagPath bvPath;
				TagDefinition tagObject;
				boolean fullPublish = false;
			
				public SubscribedTag(TagPath path) {
					source = path;
					// The subscription is made on the Browse_Value child of the tag. Its change
					// events carry a BrowseValue that reports either an info change or a value
					// change.
					bvPath = path.upgrade().getChildPath(RuntimeTagProps.Browse_Value); // This will give us a browse value in tag changes
					this.tagObject = new TagDefinition(path.getItemName(), TagType.Custom);
				}


				@Override
				public com.garvozo.ignition.common.tags.model.SecurityContext getSecurityContext() {
					return tagSecContext;
				}

				
				@Override
				public void tagChanged(TagChangeEvent e) {
					// For bad quality, the value is replaced by null with that quality, and the
					// BrowseValue cast below is skipped.
					if( !e.getValue().getQuality().isGood() ) {
						updateValue(new BasicQualifiedValue(null, e.getValue().getQuality()));
					} else {
						BrowseValue bv = (BrowseValue) e.getValue().getValue();
						if( bv.isInfoChange() )
							updateInfo(bv.getInfo());
						else if( bv.isValueChange() )
							updateValue(bv.getValue());
					}
				}

				
				public void updateValue(QualifiedValue value) {
					tagObject.setValue(BasicTagValue.fromQualifiedValue(value));
					publish();
				}

				
				protected void updateInfo(NodeDescription info) {
					DataType adaptedDtype = info.getDataType().legacyDataType();
					if( tagObject.getDataType() != adaptedDtype ) {
						tagObject.setDataType(adaptedDtype);
						// A full TagChange is sent only when the data type or tag type differs
						// from what was last held. A new SubscribedTag starts as TagType.Custom,
						// so its first info update for a folder or atomic tag sends a full
						// TagChange.
						fullPublish = true;
					}
					TagType adapted = TagType.fromTagObjectType(info.getObjectType());
					if( tagObject.getType() != adapted ) {
						tagObject.setType(adapted);
						fullPublish = true;
					}
					tagObject.setValue(BasicTagValue.fromQualifiedValue(info.getCurrentValue()));
					publish();
				}

				
				protected void publish() {
					if( fullPublish ) {
						postUpdate(new TagChange(source, tagObject));
						// Later updates send only a Value PropertyChange until the next info
						// change sets this flag again.
						fullPublish = false; // Don't structurally change until new info is received.
					} else {
						postUpdate(new PropertyChange(source, tagObject.getCurrentValue(), TagProp.Value));
					}
				}
			}
		} // End Subscription 
	} // End SubMgr





	@Override
	public Tag getTag(TagPath path) {
		// A path without a parent returns null, since the lookup browses the parent.
		if (path == null || path.getParentPath() == null) {
			return null;
		}

		String tagName = path.getLastPathComponent();
		List<Tag> tags = browse(path.getParentPath());
		if (tags == null) {
			return null;
		}
		Tag ret = null;

		for(Tag tag : tags) {
			// Names are compared case-sensitively, and the first match wins.
			if( tagName.equals(tag.getName())) {
				ret = tag;
				break;
			}
		}

		return ret;
	}
	
	
	/**
	 * Scan class and tag editing operations always throw in this service.
	 */
	public List<ScanClass> getScanClasses(String provider) {
		throw new UnsupportedOperationException("This operation is not supported in this version.");
	}
	
	
	public void addScanClasses(String provider, List<ScanClass> scanClasses) {
		throw new UnsupportedOperationException("This operation is not supported in this version.");
	}
	
	
	public void modifyScanClass(String provider, String scanClassName, ScanClass scanClass) {
		throw new UnsupportedOperationException("This operation is not supported in this version.");
	}
	
	
	public void removeScanClasses(String provider, List<String> names) {
		throw new UnsupportedOperationException("This operation is not supported in this version.");		
	}
	
	
	public void addTags(TagPath tagPath, List<TagNode> nodes, TagManagerBase.CollisionPolicy collisionPolicy) {
		throw new UnsupportedOperationException("This operation is not supported in this version.");		
	}
	
	
	public void editTags(List<TagPath> tagPaths, TagDiff tagDiff) {
		throw new UnsupportedOperationException("This operation is not supported in this version.");		
	}
	
	
	public void removeTags(List<TagPath> tagPaths) {
		throw new UnsupportedOperationException("This operation is not supported in this version.");		
	}

	
	/**
	 * OPC browsing and driver listing always return empty lists.
	 */
	public List<BrowseElement> browseOPC(String provider, String server, BrowseElement browseElement) {
		return Collections.emptyList();
	}

	public List<String> getDrivers(String provider) {
		return Collections.emptyList();
	}
	
}
