/*
 * Keeps live connections to OPC servers that are built from persisted settings records, and
 * indexes them in three maps guarded by one lock: by lowercased name, by record id and by
 * lowercased alias. setup must run first to store the context and the type registry. startup then
 * loads every record, starts the enabled servers on another thread and schedules a keepalive, and
 * shutdown tears all of this down. The record listener and the type add and remove methods rebuild
 * the affected entries, then shut down and start servers outside the lock. Reads and writes are
 * grouped by server name, and each group is sent to the server found after alias resolution.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.models.SystemMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

/**
 * Class for managing the OPC connections to servers. This creates all servers from the DB and furnishes them on
 * demand to whoever needs them.
 */
public class OPCManagerImpl implements OPCManager {
	/**
	 * Period in seconds between keepalive runs; startup passes it with TimeUnit.SECONDS and
	 * shutdown unregisters the task by the same owner and name.
	 */
	public static final int RETRY_THREAD_SLEEP_TIME = 5;

	/**
	 * Set by setup and cleared by shutdown, which tests it for null so its teardown runs only
	 * once.
	 */
	private GatewayContext context;
	Logger log = Logger.getLogger(getClass());

	// keep track of the known OPC server types
	private Map<String, OPCServerType> serverTypes;

	// The state of these fields is protected by the mapLock. Do not access them outside a synchronized block
	// unless you're certain it'll be safe to do so!
	@GuardedBy("mapLock")
	private Map<Long, String> idMap;
	/**
	 * Keys are lowercased names, so lookups ignore case, while values keep the server's own
	 * spelling. The map is null before startup and after shutdown, and checkState,
	 * addOPCServerType, removeOPCServerType and the keepalive test for that.
	 */
	@GuardedBy("mapLock")
	private Map<String, SROPCServer> servers;
	/**
	 * Keys are lowercased aliases and values are real server names; getServerNameForAlias returns
	 * its input when no alias matches, so plain server names pass through unchanged.
	 */
	@GuardedBy("mapLock")
	private final Map<String, String> aliasMap = new HashMap<String, String>();

	// A lock that protects access to shared fields -- the idMap, servers, and alias map.
	private final Object mapLock = new Object();
	/**
	 * Created in startup and handed to every server's startup, so all servers share one
	 * subscription registry.
	 */
	private SubscriptionModel subscriptionModel;

	public OPCManagerImpl() {
	}

	/**
	 * Must run before startup, which reads context, and before any addOPCServerType call, which
	 * writes into serverTypes.
	 */
	public void setup(GatewayContext ctx) throws Exception {
		this.context = ctx;
		// The map is synchronized because types can be added and removed from other threads;
		// getExtensionPoints still locks it while copying, because iteration is not covered by the
		// wrapper.
		this.serverTypes = Collections.synchronizedMap(new HashMap<String, OPCServerType>());

		// Brings the stored schema of the settings records up to date before startup queries them.
		ctx.getSchemaUpdater().updatePersistentRecords(OPCServerSettingsRecord.META);
	}

	/**
	 * Checks to make sure that servers is non-null. This isn't thread-safe, but it's just here to give
	 * users of other functions sanity in telling them whether or not they can use the manager yet. 
	 */
	private void checkState() {
		if (servers == null) {
			throw new RuntimeException("OPC manager not available.");
		}
	}

	/**
	 * The maps are created before the listener is registered, so record callbacks always find
	 * them; the keepalive is scheduled last, once the maps are filled.
	 */
	public void startup() throws Exception {
		idMap = new HashMap<Long, String>();
		servers = new HashMap<String, SROPCServer>();

		subscriptionModel = new SubscriptionModel();

		// From here on, record adds, updates and deletes reach the maps through OPCRecordListener.
		OPCServerSettingsRecord.META.addRecordListener(new OPCRecordListener());

		addAllServers();

		context.getExecutionManager().register("OPCManager", "OPCConnectionKeepAlive", new OPCConnectionKeepalive(),
				RETRY_THREAD_SLEEP_TIME, TimeUnit.SECONDS);
	}

	/**
	 * Counts connected servers against all servers while holding the lock; for example, three
	 * servers with two of them CONNECTED give an item of 2 connected out of 3.
	 */
	public void updateSystemMap(SystemMap map) {
		SystemMap.SystemMapElement elm = new SystemMap.SystemMapElement(100, "Status.SysMap.OPC.Title", "opc");

		int total = 0;
		int connected = 0;
		synchronized (mapLock) {
			for (SROPCServer server : servers.values()) {
				if (server.getState() == SROPCServer.State.CONNECTED) {
					connected++;
				}
				total++;
			}
		}

		elm.addNumConnectedStatusItem(connected, total);
		try {
			// The %s in the path is filled in by setIcons; a failure to load the images is only
			// logged, and the element is still added.
			elm.setIcons(getClass(), "images/opcconn_%s.png");
		} catch (IOException e) {
			log.warn("Error setting system map images", e);
		}

		map.addElement(SystemMap.Column.Left, elm);
	}
	
	public SubscriptionModel.SubscriptionInfo getSubscriptionInfo(String name){
	    return subscriptionModel.getSubscriptionInfo(name);
	}
	
	public List<SubscriptionModel.SubscriptionInfo> getSubscriptions(){
	    return subscriptionModel.getAllSubscriptions();
	}

	/**
	 * Reads every settings record read-only, registers a wrapped server for each one under the
	 * lock, and then starts them in the background.
	 */
	private void addAllServers() {
		List<OPCServerSettingsRecord> records = context.getPersistenceInterface().query(
				new SQuery<OPCServerSettingsRecord>(OPCServerSettingsRecord.META, SQueryMode.SREAD_ONLY));

		// Don't actually hold the lock while we're starting up servers, we'll do that in a different thread below
		final List<SROPCServer> serversToStartup = new ArrayList<SROPCServer>();
		synchronized (mapLock) {
			for (OPCServerSettingsRecord record : records) {
				// create never returns null: an unknown type or a failed construction yields a
				// wrapped faulted server, so every record still gets an entry.
				SROPCServer server = create(record);
				String serverName = server.getName();
				serversToStartup.add(server);
				assert (serverName.equals(record.getName()));
				assert (server.getType().equals(record.getType()));
				// idMap keeps the original-case name, which recordDeleted and recordUpdated later
				// lowercase to find the servers entry.
				servers.put(serverName.toLowerCase(), server);
				idMap.put(record.getId(), server.getName());
				registerAliasesForServer(server);
			}
		}

		// Start up the enabled servers on a different thread.
		context.getExecutionManager().executeOnce(new Runnable() {
			public void run() {
				for (SROPCServer server : serversToStartup) {
					if (server.isEnabled())
						server.startup(subscriptionModel);
				}
			}
		});

	}

	/**
	 * Looks up the record's type in serverTypes and asks it to build the server, falling back to a
	 * FaultedOPCServer that carries the record's type and name.
	 */
	private SROPCServer create(OPCServerSettingsRecord record) {
		SROPCServer server;

		OPCServerType type = serverTypes.get(record.getType());
		if (type == null) {
			server = new FaultedOPCServer(record.getType(), record.getName(), new Exception(
					"OPC server connection is faulted. Type \"" + record.getType() + "\" is not a known server type."));
		} else {
			try {
				server = type.createNewOPCServer(record, context);
			} catch (Exception e) {
				server = new FaultedOPCServer(record.getType(), record.getName(), new Exception("Error creating OPC server \""+record.getName()+"\" of type \""+record.getType()+"\"", e));
			}
		}
		// The wrapper turns exceptions from startup and verification into a FAULTED state instead
		// of letting them reach callers.
		return new ServerWrapper(server);
	}

	/**
	 * A second call finds context null and only logs the elapsed time.
	 */
	public void shutdown() {
		long start = System.currentTimeMillis();
		log.info("OPCManager is shutting down...");
		if (context != null) {
			// Stops the keepalive from being scheduled again before the servers are torn down.
			context.getExecutionManager().unRegister("OPCManager", "OPCConnectionKeepAlive");

			synchronized (mapLock) {
				// Only shut down the servers if that hasn't happened yet.
				if (servers != null) {
					for (SROPCServer server : servers.values()) {
						log.info("Shutting down OPC server connection: \"" + server.getName() + "\"");
						server.shutdown();
					}

					// Once servers is null, checkState throws and the keepalive skips its work.
					servers = null;
					idMap = null;
					serverTypes = null;
					aliasMap.clear();
				}
			}

			context = null;
		}
		
		log.info("OPCManager shut down in "+(System.currentTimeMillis()-start)+"ms");
	}

	/**
	 * Returns null when no type is registered under the name.
	 */
	public ExtensionPointType getExtensionPoint(String name) {
		return (ExtensionPointType) serverTypes.get(name);
	}

	/**
	 * Returns a copy sorted case-insensitively by type id, so callers can use it without holding
	 * the map's lock.
	 */
	public List<? extends ExtensionPointType> getExtensionPoints() {
		List<OPCServerType> types;
		synchronized (serverTypes) {
			types = new ArrayList<OPCServerType>(serverTypes.values());
		}
		Collections.sort(types, new Comparator<OPCServerType>() {
			public int compare(OPCServerType o1, OPCServerType o2) {
				return o1.getTypeId().compareToIgnoreCase(o2.getTypeId());
			}
		});
		return types;
	}

	/**
	 * Updates the type's settings schema and registers the type. If startup has run, it also
	 * rebuilds every server whose type id matches. For example, a server created earlier as
	 * faulted because its type "X" was unknown still reports type "X", so adding type "X" replaces
	 * it with a real server.
	 */
	public void addOPCServerType(final OPCServerType type) throws Exception {
		if (type.getSettingsRecordType() != null)
			context.getSchemaUpdater().updatePersistentRecords(type.getSettingsRecordType());

		serverTypes.put(type.getTypeId(), type);

		if (servers != null) {
			// Once we've registered the type, recreate all servers with this new type.
			List<SROPCServer> toShutdown = new ArrayList<SROPCServer>();
			List<SROPCServer> toStartup = new ArrayList<SROPCServer>();

			synchronized (mapLock) {
				// Eagerly look up all known names
				List<String> ofType = new ArrayList<String>();
				for (SROPCServer server : servers.values()) {
					if (server.getType().equals(type.getTypeId())) {
						ofType.add(server.getName());
					}
				}
				for (String name : ofType) {
					// The database is queried for each name while the lock is held, so the rebuild
					// sees a consistent map.
					OPCServerSettingsRecord record = context.getPersistenceInterface().queryOne(
							new SQuery<OPCServerSettingsRecord>(OPCServerSettingsRecord.META).eq(
									OPCServerSettingsRecord.Name, name));
					if (record != null) {
						assert name.equals(record.getName());
						assert name.equals(idMap.get(record.getId()));

						SROPCServer oldServer = servers.get(name.toLowerCase());
						if (oldServer != null) {
							toShutdown.add(oldServer);
						}

						SROPCServer newServer = create(record);
						toStartup.add(newServer);
						// The new server is stored under the same key, and idMap stays as it is
						// because the record id has not changed.
						servers.put(name.toLowerCase(), newServer);
					} else {
						log.warn("Found abandoned OPC Server \"" + name + "\" during refresh of server type \""
								+ BundleUtil.get().getStringLenient(type.getName()) + "\"");

						// This name is not in the DB -- but it's in the servers map and in our ID map. Remove it from both.
						SROPCServer server = servers.remove(name.toLowerCase());
						if (server != null) {
							toShutdown.add(server);
						}
						removeServerAliases(name);

						// The record id for the name is not known here, so idMap is scanned by
						// value and every entry for the name is dropped.
						for (Iterator<Map.Entry<Long, String>> iter = idMap.entrySet().iterator(); iter.hasNext();) {
							if (iter.next().getValue().equals(name)) {
								iter.remove();
							}
						}
					}
				}
			}

			// Old servers are shut down before the new ones start, and both steps run outside the
			// lock so lookups are not blocked by slow connections.
			for (SROPCServer server : toShutdown) {
				server.shutdown();
			}

			for (SROPCServer server : toStartup) {
				server.startup(subscriptionModel);
			}
		}
	}

	/**
	 * Unregisters the type and replaces each server of that type with a wrapped faulted
	 * placeholder stored under the same key.
	 */
	public void removeOPCServerType(OPCServerType type) throws Exception {
		if (serverTypes != null) {
			try {
				serverTypes.remove(type.getTypeId());
			} catch (Exception e) {
				log.error("Error removing OPC Server.", e);
			}
		}

		if (servers != null) {
			List<SROPCServer> toShutdown = new ArrayList<SROPCServer>();
			List<SROPCServer> toStartup = new ArrayList<SROPCServer>();
			synchronized (mapLock) {
				List<String> ofType = new ArrayList<String>();
				for (SROPCServer server : servers.values()) {
					if (server.getType().equals(type.getTypeId())) {
						ofType.add(server.getName());
					}
				}
				for (String name : ofType) {
					SROPCServer old = servers.remove(name.toLowerCase());
					if (old != null) {
						toShutdown.add(old);

						// Put a faulted server in place of the old one, so the server stays available but faulted.
						SROPCServer faultedServer = new ServerWrapper(new FaultedOPCServer(old.getType(), old.getName(),
								new Exception("Type removed.")));
						toStartup.add(faultedServer);
						servers.put(name.toLowerCase(), faultedServer);
						// The placeholder registers no aliases, so after this only the server's
						// real name resolves to it.
						removeServerAliases(name);
					}
				}
			}
			for (SROPCServer s : toShutdown) {

				s.shutdown();
			}
			
			// Placeholders are started through ServerWrapper.startup like any other server, which
			// sets startedUp so the keepalive will verify them.
			for (SROPCServer s : toStartup) {
				s.startup(subscriptionModel);
			}
		}
	}

	/**
	 * Unlike findServer, this returns null when no server matches the name after alias resolution.
	 */
	public SROPCServer getServer(String name) {
		checkState();
		synchronized (mapLock) {
			return servers.get(getServerNameForAlias(name).toLowerCase());
		}
	}

	/**
	 * Returns a read-only snapshot sorted by name, ignoring case; later map changes do not show in
	 * it.
	 */
	public List<SROPCServer> getServers() {
		checkState();
		List<SROPCServer> list;
		synchronized (mapLock) {
			list = new ArrayList<SROPCServer>(servers.values());
		}

		Collections.sort(list, new Comparator<SROPCServer>() {
			public int compare(SROPCServer o1, SROPCServer o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		return Collections.unmodifiableList(list);
	}

	/**
	 * Attempts to find the given server, with a name of value "name". If it cannot find a server, this returns
	 * a FaultedOPCServer instead. This method will never return a null server.
	 * @param name the name of the OPC Server you want.
	 * @return the server, or a faulted server instance using the name given and some faulting exception.
	 */
	protected SROPCServer findServer(String name) {
		synchronized (mapLock) {
			SROPCServer foundServer = servers.get(getServerNameForAlias(name).toLowerCase());
			if (foundServer == null) {
				// The faulted instance is built fresh on each call and is never stored in the
				// maps.
				foundServer = new FaultedOPCServer("UNK_TYPE", name, new Exception("No OPC server named \"" + name
						+ "\" exists."));
			}
			return foundServer;
		}
	}

	/**
	 * Reports UNKNOWN rather than null when no server matches.
	 */
	public SROPCServer.State getServerState(String serverName) {
		SROPCServer server = null;
		synchronized (mapLock) {
			server = servers.get(getServerNameForAlias(serverName).toLowerCase());
		}
		return server != null ? server.getState() : SROPCServer.State.UNKNOWN;
	}

	public List<OPCBrowseElement> browse(ServerNodeId nodeId) throws Exception {
		checkState();
		// A null node or an empty server name asks for the top level, which lists every server
		// that is not DISABLED.
		if (nodeId == null || nodeId.getServerName() == null || "".equals(nodeId.getServerName())) {
			List<OPCBrowseElement> list;
			synchronized (mapLock) {
				list = new ArrayList<OPCBrowseElement>(servers.size());
				for (SROPCServer server : servers.values()) {
					if (server.getState() != SROPCServer.State.DISABLED)
						list.add(new ServerBrowseElement(server.getName()));
				}
			}
			return list;
		} else {
			// We need to delegate this to the appropriate server
			return findServer(nodeId.getServerName()).browse(nodeId);
		}
	}

	public void cancelSubscription(String subscriptionName) {
		checkState();
		subscriptionModel.cancelSubscription(subscriptionName);
	}

	/**
	 * Groups the nodes by server name, for example nodes for A, B and A become two groups, and
	 * sends each group to its server in a single read; the aggregator then assembles the returned
	 * list from the per-group results.
	 */
	public List<QualifiedValue> read(List<ServerNodeId> nodes) {
		checkState();
		OperationAggregator<ServerNodeId, String, QualifiedValue> aggregator = new OperationAggregator<ServerNodeId, String, QualifiedValue>();
		aggregator.put(nodes, new OperationAggregator.KeyProvider<ServerNodeId, String>() {
			public String getKey(ServerNodeId value) {
				return value.getServerName();
			}
		});

		for (AggregationSet<ServerNodeId, String, QualifiedValue> set : aggregator) {
			// An unknown server name gets a faulted server from findServer, which answers for that
			// group.
			SROPCServer server = findServer(set.getKey());
			set.setResults(server.read(set.getValues()));
		}
		return aggregator.getResults();
	}

	/**
	 * Groups the requests by the server name in their node ids and sends each group to its server
	 * in a single write, in the same way as read.
	 */
	public List<Quality> write(List<OPCWriteRequest> values) {
		checkState();
		OperationAggregator<OPCWriteRequest, String, Quality> aggregator = new OperationAggregator<OPCWriteRequest, String, Quality>();
		aggregator.put(values, new OperationAggregator.KeyProvider<OPCWriteRequest, String>() {
			public String getKey(OPCWriteRequest value) {
				return value.getNodeId().getServerName();
			}
		});

		for (AggregationSet<OPCWriteRequest, String, Quality> set : aggregator) {
			SROPCServer server = findServer(set.getKey());
			set.setResults(server.write(set.getValues()));
		}
		return aggregator.getResults();
	}

	/**
	 * This method and the subscription methods around it only check that the manager has started
	 * and then delegate to the shared subscription model.
	 */
	public void setSubscriptionRate(String subscriptionName, int newRate) {
		checkState();
		subscriptionModel.setSubscriptionRate(subscriptionName, newRate);
	}

	public void subscribe(List<? extends SubscribableNode> nodes) {
		checkState();
		subscriptionModel.subscribe(nodes);
	}

	public void unsubscribe(List<? extends SubscribableNode> nodes) {
		checkState();
		subscriptionModel.unsubscribe(nodes);
	}

	public void enableAutoCancel(String subscriptionName) {
		checkState();
		subscriptionModel.enableAutoCancel(subscriptionName);
	}

	/**
	 * Aliases are stored in lowercase; an alias already held by another server is overwritten, so
	 * the most recent registration wins.
	 */
	public void registerAliasesForServer(SROPCServer server) {
		synchronized (mapLock) {
			List<String> aliases = server.getAliases();
			if (aliases != null) {
				for (String alias : aliases) {
					aliasMap.put(alias.toLowerCase(), server.getName());
				}
			}
		}
	}

	/**
	 * Drops every alias whose target matches serverName, ignoring case. Keys are collected first
	 * so that the map is not changed while it is being iterated.
	 */
	public void removeServerAliases(String serverName) {
		synchronized (mapLock) {
			Set<String> keysToRemove = new HashSet<String>();
			for (Map.Entry<String, String> e : aliasMap.entrySet()) {
				if (e.getValue().equalsIgnoreCase(serverName)) {
					keysToRemove.add(e.getKey());
				}
			}

			for (String key : keysToRemove) {
				aliasMap.remove(key);
			}
		}
	}

	/**
	 * For example, with alias "Plant" registered for server "PLC1", both "plant" and "PLANT"
	 * return "PLC1", while an unregistered name comes back unchanged.
	 */
	protected String getServerNameForAlias(String alias) {
		synchronized (mapLock) {
			String val = aliasMap.get(alias.toLowerCase());
			return val == null ? alias : val;
		}
	}

	private class OPCRecordListener implements IRecordListener<OPCServerSettingsRecord> {
		public void recordAdded(OPCServerSettingsRecord record) {
			// The new server is started before it is put in the maps, so startup runs without
			// holding mapLock.
			SROPCServer server = create(record);
			server.startup(subscriptionModel);
			synchronized (mapLock) {
				servers.put(server.getName().toLowerCase(), server);
				idMap.put(record.getId(), server.getName());
				registerAliasesForServer(server);
			}
		}

		public void recordDeleted(KeyValue key) {
			SROPCServer oldServer = null;
			synchronized (mapLock) {
				// The deleted record is found by its numeric id in idMap, which supplies the name
				// needed to remove the servers and alias entries.
				String name = idMap.remove(key.getAsLong());
				if (name != null) {
					oldServer = servers.remove(name.toLowerCase());
					removeServerAliases(name);
				}
			}
			if (oldServer != null)
				oldServer.shutdown();
		}

		/**
		 * Removes the entry under the old name taken from idMap, since the update may have renamed
		 * the server, shuts the old server down, then builds, starts and registers a replacement.
		 * Between these steps lookups for the name find no server, so findServer returns a faulted
		 * one.
		 */
		public void recordUpdated(OPCServerSettingsRecord record) {
			SROPCServer oldServer = null;
			synchronized (mapLock) {
				String name = idMap.remove(record.getId());
				if (name != null) {
					oldServer = servers.remove(name.toLowerCase());
					removeServerAliases(name);
				}
			}
			if (oldServer != null)
				oldServer.shutdown();

			SROPCServer server = create(record);
			server.startup(subscriptionModel);
			synchronized (mapLock) {
				servers.put(server.getName().toLowerCase(), server);
				idMap.put(record.getId(), server.getName());
				registerAliasesForServer(server);
			}
		}
	};

	/**
	 * Delegates to the real server but keeps its own problem; while problem is set, the wrapper
	 * reports FAULTED and returns that problem instead of the server's own.
	 */
	private class ServerWrapper implements SROPCServer {
		SROPCServer server;
		Throwable problem;
		
		/**
		 * Set after the first startup attempt, whether it succeeded or not; verifyConnectionState
		 * does nothing until then.
		 */
		boolean startedUp = false;

		public ServerWrapper(SROPCServer server) {
			this.server = server;
		}

		public List<OPCBrowseElement> browse(ServerNodeId node) throws Exception {
			return server.browse(node);
		}

		public String getName() {
			return server.getName();
		}

		public List<String> getAliases() {
			return server.getAliases();
		}

		public Throwable getProblem() {
			return problem != null ? problem : server.getProblem();
		}

		public State getState() {
			return problem != null ? State.FAULTED : server.getState();
		}

		public StatMetric getUpdateStats() {
			return server.getUpdateStats();
		}

		public StatMetric getReadStats() {
			return server.getReadStats();
		}

		public String getType() {
			return server.getType();
		}

		public StatMetric getWriteStats() {
			return server.getWriteStats();
		}

		public List<QualifiedValue> read(List<ServerNodeId> nodes) {
			return server.read(nodes);
		}

		public List<Quality> write(List<OPCWriteRequest> writes) {
			return server.write(writes);
		}

		/**
		 * Shutdown errors are logged rather than thrown, and problem is cleared only when shutdown
		 * succeeds.
		 */
		public void shutdown() {
			try {
				server.shutdown();
				problem = null;
			} catch (Exception ex) {
				log.warn("Error shutting down OPC server connection: " + getName(), ex);
			}
		}

		/**
		 * Synchronized with verifyConnectionState, so the keepalive cannot verify a server that is
		 * partway through startup.
		 */
		public synchronized void startup(SubscriptionModel model) {
			try {
				server.startup(model);
			} catch (Exception t) {
				problem = t;
			} finally {
				startedUp = true;
			}
		}

		public synchronized void verifyConnectionState() {
			if (startedUp) {
				try {
					server.verifyConnectionState();
					// A successful check clears the fault, and a failing check stores the
					// exception, so the state flips between the server's own state and FAULTED on
					// each keepalive run.
					problem = null;
				} catch (Exception ex) {
					problem = ex;
				}
			}
		}

		public boolean isEnabled() {
			return server.isEnabled();
		}
	};
	
	/**
	 * Scheduled task that re-verifies the connection of each enabled server.
	 */
	private class OPCConnectionKeepalive implements Runnable {
		Logger log = Logger.getLogger(getClass());

		public OPCConnectionKeepalive() {
		}

		public void run() {
			log.trace("!!!Starting OPCConnectionKeepalive.run()");
			if (servers != null) {
				try {
				    List<SROPCServer> serversToTest = null;
				    synchronized (mapLock) {
				        // Takes a snapshot under the lock, so verification, which may block, runs
				        // without holding mapLock.
				        serversToTest = new ArrayList<SROPCServer>(servers.values());
				    }
						
					for (SROPCServer server : serversToTest) {
						try {
							if (log.isDebugEnabled())
								log.debug("Running verification for OPC server connection: \"" + server.getName()
										+ "\", current state is: " + server.getState().toString());
							
							// Disabled servers are logged but not verified.
							if (server.isEnabled())
								server.verifyConnectionState();
							
							if (log.isDebugEnabled())
								log.debug("Verification for OPC server connection: \"" + server.getName()
										+ "\" finished. State is now: " + server.getState().toString());
						} catch (Exception ex) {
							// Catching per server means one failing server does not stop the
							// others from being checked.
							log.error("Error while verifying connection state for OPC server: \"" + server.getName()
									+ "\"", ex);
						}
					}
				} catch (Exception ex) {
					log.error("Error while running OPC server connection verification.", ex);
				} catch (Throwable t) {
					// Catching Throwable as well keeps Errors from escaping run into the
					// scheduler.
					log.error("Error while running OPC server connection verification.", t);
				}
			}
			log.trace("...done OPCConnectionKeepalive.run()");
		}
	}
}
