/*
 * Keeps a registry of named history sinks, keyed by lower-cased pipeline name, and routes incoming
 * historical data to the matching sink once licence, redundancy and flavour checks pass.
 * Store-and-forward engines are built from StoreAndForwardConfigRecord rows, either at startup for
 * system records or through record listeners when records change, and are then registered as the
 * top-level sink for their pipeline. Other sinks are attached inside an engine, either at once or
 * when the engine loads, using sinks queued in a multimap. A nested listener keeps
 * store-and-forward records in step with datasource add, rename and delete events. A nested
 * status-tag manager publishes per-pipeline availability, record counts and timing metrics as
 * system tags on a fixed-rate schedule.
 */
package com.garvozo.ignition.gateway.history;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.history.sf.sinks.AggregateSink;
import com.garvozo.ignition.gateway.history.stores.QuarantinedXmlImporter;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.logging.LogPropertyDescriptorImpl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryLicense;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

/**
 * Handles the registration of available history stores, and routes incoming data to them.
 * 
 */
public class HistoryManagerImpl implements HistoryManager {

    /**
     * Owner and name of the scheduled status-tag refresh; startup and shutdown must pass the same
     * pair so that unRegister cancels the task registered by startup.
     */
    private static final String STORE_AND_FORWARD_STATUS_TAG_EXEC_OWNER = "StoreAndForwardStatusTagManager";
    private static final String STORE_AND_FORWARD_STATUS_TAG_EXEC_NAME = "StoreAndForwardStatusTags";

	protected GatewayContext context;
	protected final LoggerEx log;

	/**
	 * Created in setup; storeHistory checks it before storing any data whose flavour is compatible
	 * with SQLTAG.
	 */
	protected TagHistoryLicense license;
    /**
     * Top-level sink per pipeline, keyed by the lower-cased pipeline name; this map is also the
     * lock object for started and for registration changes.
     */
    private final Map<String, DataSink> dataStoreEngines;
	/**
	 * Sinks queued per lower-cased pipeline name by registerSinkInPipline; registerPipelineSinks
	 * adds and starts them when a system store-and-forward engine loads.
	 */
	private final Multimap<String,DataSink> pipelineSinks;
    /**
     * Maps a config record id to the engine name last loaded for it, so a rename or a delete that
     * only carries the id can find the engine in sfEngines.
     */
    protected Map<Long, String> sfIdMap;
    /**
     * Engines by configured name; this map and sfIdMap are changed together only while holding the
     * sfEngines lock.
     */
    protected Map<String, StandardStoreAndForwardEngine> sfEngines;
	
	/**
	 * Keys are built by flavorKey, so subtype matching ignores case but type matching does not.
	 */
	protected Map<String, HistoryFlavor> flavorRegistry;

    private StoreAndForwardStatusTagManager statusTagManager;
	
	/**
	 * Read and written only under the dataStoreEngines lock; while false, storeHistory looks up no
	 * sink and drops the data after a throttled warning.
	 */
	private boolean started = false;


	/**
	 * Registers the three built-in flavours, so lookupFlavor can resolve them before setup runs.
	 */
	public HistoryManagerImpl() {
		pipelineSinks = MultimapBuilder.hashKeys().arrayListValues().build();
        sfIdMap = new HashMap<>();
        sfEngines = new HashMap<>();
        flavorRegistry = new HashMap<>();
        statusTagManager = new StoreAndForwardStatusTagManager();

		log = LoggerEx.newBuilder().build("platform.HistoryManager");
        dataStoreEngines = new HashMap<>();

		registerHistoryFlavor(HistoryFlavor.SQLTAG);
        registerHistoryFlavor(BasicHistoricalRecord.FLAVOR);
        registerHistoryFlavor(DatasourceData.FLAVOR);
    }

    /**
     * Must run before startup, because startup and storeHistory use the context and the licence
     * assigned here.
     */
    public void setup(GatewayContext context) {
		this.context = context;
		license = TagHistoryLicense.create(context);


        // Adding or updating a config record loads the engine, or reloads it under a new name; a
        // delete arrives with only the key, so the engine is found through sfIdMap.
        StoreAndForwardConfigRecord.META.addRecordListener(new IRecordListener<StoreAndForwardConfigRecord>(){

            @Override
            public void recordAdded(StoreAndForwardConfigRecord record) {
                ensureStoreAndForwardEngineLoaded(record);
            }

            @Override
            public void recordDeleted(KeyValue key) {
                unloadStoreAndForwardEngine(key.getAsLong());
            }

            @Override
            public void recordUpdated(StoreAndForwardConfigRecord record) {
                ensureStoreAndForwardEngineLoaded(record);
            }
        });

		// init fills the listener's name cache from the existing datasource records before the
		// listener is attached, so a later delete can map an id back to its name.
		DatasourceRecordListener drl = new DatasourceRecordListener();
		drl.init(context);
		DatasourceRecord.META.addRecordListener(drl);
	}

    /**
     * Loads the system engines and sets started inside the same lock, so storeHistory never sees
     * started as true before those engines are in the map.
     */
    public void startup() {
		synchronized(dataStoreEngines) {
			// Create store-forward engines for each system (non third-party) data store definition
			loadSystemStoreAndForwardEngines();
			started = true;
		}

        // Registers the MDC key that every method here sets around its logging, so log output can
        // carry the pipeline name.
        context.getLoggingManager().getLogPropertyRegistry().register(new LogPropertyDescriptorImpl("store-forward-name"));

        statusTagManager.start(context.getTagManager().getSystemTags());
        // Refresh period in milliseconds, read from a JVM system property with 5000 as the
        // default.
        int statusTagRefreshMillis = Integer.getInteger("ignition.storeAndForwardStatusTagRefreshRate", 5000);
        context.getExecutionManager().registerAtFixedRate(STORE_AND_FORWARD_STATUS_TAG_EXEC_OWNER, STORE_AND_FORWARD_STATUS_TAG_EXEC_NAME, () -> statusTagManager.refresh(), statusTagRefreshMillis, TimeUnit.MILLISECONDS);
        log.debugf("%s started with update rate: %s ms", STORE_AND_FORWARD_STATUS_TAG_EXEC_OWNER, statusTagRefreshMillis);
	}
	

    /**
     * Clears started first under the lock, so concurrent storeHistory calls stop looking up sinks
     * while they are being shut down.
     */
    public void shutdown() {
		
		synchronized(dataStoreEngines) {
			started = false;
			for(DataSink sink : dataStoreEngines.values()) {
				try {
					sink.shutdown();
				} catch (Exception e) {
					// Sets the pipeline name in the MDC only for the error log line and removes it
					// right after, so one failing sink does not stop the others from shutting
					// down.
					if (sink != null) {
						MDC.put("store-forward-name",sink.getPipelineName());
					}
					log.error("Error shutting down history data sink.",e);
					MDC.remove("store-forward-name");
				}
			}
			// Every engine is removed here, so a later startup must rebuild them through
			// loadSystemStoreAndForwardEngines.
			dataStoreEngines.clear();
		}
        // Cancels the periodic refresh before shutting down the tag manager, so no refresh runs
        // against a stopped manager.
        context.getExecutionManager().unRegister(STORE_AND_FORWARD_STATUS_TAG_EXEC_OWNER, STORE_AND_FORWARD_STATUS_TAG_EXEC_NAME);
        statusTagManager.shutdown();
	}
		


	/**
	 * Returns a data storage destination by name.  For pipelines, this returns
	 * the SF engine for the entire pipeline, since that's typically your entry point.
	 */
    @Nullable
	public DataSink getStore(@Nullable String storeName) {
        DataSink sink;
        // The name is lower-cased to match the map keys, so "MyDB" and "mydb" resolve to the same
        // pipeline; a null name returns null without locking.
        synchronized(dataStoreEngines) {
			sink = storeName == null ? null : dataStoreEngines.get(storeName.toLowerCase());
        }
        return sink;
	}

    @Override
    @Nullable
	public List<DataSinkInformation> getStatusInfo(@Nullable String dataStore) {
        // An unknown or null store name raises IllegalArgumentException here rather than returning
        // null.
        DataSink sink = getStore(dataStore);
        if(sink == null) {
			throw new IllegalArgumentException("Historical data store '"+dataStore+"' not found.");
		}
        return sink.getInfo();
	}

    /**
     * Checks run in this order: null data returns at once; SQLTAG-compatible data without a
     * storage licence is dropped; an unknown sink throws while the manager runs; then the gateway
     * must be redundancy-active, the sink must accept the flavour and be licensed for it before
     * storeData is called.
     */
    @Override
    public void storeHistory(String dataStore, HistoricalData data) throws Exception {
		if (data == null) return;
		//We put the store and forward name into the MDC here to get to the logging properties
		MDC.put("store-forward-name",dataStore);
		if(data.getFlavor().isCompatible(TagHistoryFlavor.SQLTAG) && !license.canStore()) {
			LogUtil.logOncePerMinute(log, Level.ERROR, String.format("The tag historian module is not licensed for storage. Data will not be stored to '%s'", dataStore));
			return;
        } else {
            DataSink sink = null;
			synchronized(dataStoreEngines) {
				// The sink is looked up inside the lock but used outside it, so a slow storeData
				// does not block registration or shutdown.
				if(started) {
					String key = (dataStore == null ? null : dataStore.toLowerCase());
                    sink = dataStoreEngines.get(key);
					if( sink == null) {
						throw new IllegalArgumentException("Specified historical sink '"+dataStore+"' does not exist.");
					}
				} else {
					LogUtil.logOncePerMinute(log, Level.WARN, "Tried to store history while history manager was not running - data will be lost.");
				}
			}

			try {
                // A gateway that is not active silently drops the data; only the active node
                // writes history.
                if( !context.getRedundancyManager().isActive() )
					return;
				
				if(sink == null ) {
					return; // The manager wasn't running, so no sink was looked up
				}
				
				// A flavour the sink rejects is logged at ERROR, while a licence gap logs at INFO
				// once per minute and then at DEBUG, so repeated missing licences do not flood the
				// log.
				if( !sink.acceptsData(data.getFlavor()) ) {
					LogUtil.logOncePerMinute(log, Level.ERROR, String.format("The datasource '%s' cannot accept data of the given type [%s].", dataStore, data.getFlavor()) );
				} else if( sink.isLicensedFor(data.getFlavor()) ) {
                    sink.storeData(data);
				} else {
					// Log at info once per minute, drop to debug after that.
					LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("Cannot store history data to '%s', the store is not currently licensed for the type of data. The demo may be expired, or a required module may not be installed. [Data type: %s]", dataStore, data.getFlavor()));
                }
			} finally {
				MDC.remove("store-forward-name");
			}
		}
	}

	/**
	 * Performs the same lookup and gating as storeHistory without storing anything and returns
	 * true only when every check passes; a blank name counts as not found, and each failure is
	 * logged at debug with its reason.
	 */
	public boolean canAccept(String dataStore, HistoryFlavor flavor) {
		MDC.put("store-forward-name", dataStore);
        DataSink sink = StringUtils.isBlank(dataStore)?null:dataStoreEngines.get(dataStore.toLowerCase());
		boolean ret = false;
		if(sink == null) {
			log.debugf("Sink '%s' not found", dataStore);
		} else if(!context.getRedundancyManager().isActive()) {
			log.debugf("Sink '%s' will not accept '%s', the gateway is not currently Active.", dataStore, flavor);
		} else if(!sink.acceptsData(flavor)) {
			log.debugf("Sink '%s' does not accept data '%s'", dataStore, flavor);
		} else if(!sink.isLicensedFor(flavor)) {
			log.debugf("Sink '%s' is not licensed for data '%s'", dataStore, flavor);
		} else {
			ret = true;
		}
		MDC.remove("store-forward-name");
		return ret;
	}
		
	
	/**
	 * A store-and-forward engine replaces any existing entry for its name and becomes the
	 * pipeline's top-level sink. Any other sink is added into the pipeline's aggregate sink, and a
	 * third-party engine is created first if the name has no entry yet.
	 */
	public void registerSink(DataSink sink) {
		if(sink == null || sink.getPipelineName() == null)
			throw new IllegalArgumentException("Either data store name or engine is NULL");
		
		String name = sink.getPipelineName();
		MDC.put("store-forward-name",name);

        // Each sink logs startup to its own logger, named by its log name under
        // StoreAndForward.Sink.
        Logger sinkLog = LogManager.getLogger(String.format("StoreAndForward.Sink.%s", sink.getLogName()));
        DataSink toStart = sink, toRegister = null;
		synchronized(dataStoreEngines) {
            String key = name.toLowerCase();
            DataSink current = dataStoreEngines.get(key);
			// Replacing an engine unregisters the old one with deleteData false, which also shuts
			// it down, before the new one is put in the map.
			if (sink instanceof StoreAndForwardEngine){
				// If we're trying to add a new engine, blow away the old connection.
				if (current != null) {
                    // remove and shutdown the old engine
                    unregisterSink(current, false);
				}
				toRegister = sink;
            } else if( current == null ) {
                // With no current entry, createOrLoadEngine finds or creates a third-party config
                // record and loads its engine, which registers itself by calling back into this
                // method; the lock is reentrant. The plain sink is then added to that engine's
                // aggregate sink.
                StandardStoreAndForwardEngine engine = createOrLoadEngine(key);
                engine.getSink().addSink(sink);
            } else if (current instanceof DefaultStoreAndForwardEngine && ((DefaultStoreAndForwardEngine)current).getSink() instanceof AggregateSink){
                ((AggregateSink)((DefaultStoreAndForwardEngine)current).getSink()).addSink(sink);
            }
			if( toRegister != null ) {
                dataStoreEngines.put(key, toRegister);
			}

            // toStart always holds the passed sink, so startup runs for every registration; a
            // startup failure is logged and the sink stays registered.
            if (toStart != null) {
                try {
                    sink.startup();
					sinkLog.info("History sink '"+name+"' started successfully.");

                    // Sinks that accept tag history trigger a refresh of the gateway network
                    // security entity "TagHistoryProvider".
                    if(sink.acceptsData(TagHistoryFlavor.SQLTAG)) {
                        IgnitionGateway.get().getGatewayNetworkSecurityManager().refreshEntity("TagHistoryProvider");
                    }
				} catch (Exception e) {
					sinkLog.error("Error starting history sink '"+name+"'.",e);
				}
			}

            log.debug("Registered data storage engine named '"+name+"'");
		}
		MDC.remove("store-forward-name");
	}

    /**
     * Adds and starts every sink queued for this engine's pipeline name; it is called only for
     * newly created system engines, before the engine itself is registered.
     */
    protected void registerPipelineSinks(StandardStoreAndForwardEngine dsSFEngine) {
		Collection<DataSink> sinks = pipelineSinks.get(dsSFEngine.getPipelineName().toLowerCase());
		if(sinks != null) {
			for(DataSink s : sinks) {
				dsSFEngine.getSink().addSink(s);
				s.startup();
			}
		}
		log.debugf("Registered %d sinks for datasource pipeline '%s'",sinks == null ? 0 : sinks.size(), dsSFEngine.getPipelineName());
    }

	/**
	 * Queues the sink under its pipeline name so it is attached when the engine loads later, and
	 * attaches it at once if a StandardStoreAndForwardEngine is already registered for that name.
	 */
	public void registerSinkInPipline(DataSink sink ) {
        synchronized(dataStoreEngines) {
			
			String sinkname = sink.getPipelineName();
			
			MDC.put("store-forward-name",sinkname);
			log.tracef("Registering sink %s",sinkname);

            String key = sinkname.toLowerCase();
            pipelineSinks.put(key,	sink);

            DataSink sfe = dataStoreEngines.get(key);
			// If the engine is not loaded yet, the sink stays queued only; registerPipelineSinks
			// will add and start it later.
			if (sfe!=null && sfe instanceof StandardStoreAndForwardEngine)
				registerSink(sink);
			
			MDC.remove("store-forward-name");
		}
	}

	/**
	 * Removes the sink from the pending queue, then either drops the whole pipeline, when the sink
	 * is the registered top-level entry, or takes it out of the engine's aggregate sink; the
	 * removed object is shut down while the lock is still held.
	 */
	public void unregisterSink(DataSink sink, boolean deleteData) {
		if( sink == null ) return;

		MDC.put("store-forward-name",sink.getPipelineName());
        String key = sink.getPipelineName().toLowerCase();
        DataSink toShutdown = null;
		synchronized(dataStoreEngines) {
            DataSink pipeline = dataStoreEngines.get(key);
            // The queued copy is removed even when no engine is registered, so a sink that was
            // never attached is not attached later.
            pipelineSinks.remove(key, sink );
			if (pipeline !=null) {
				if( pipeline == sink ) {
                	log.debug(String.format("Removing data storage engine named '%s'", key));
                    dataStoreEngines.remove(key);
                    toShutdown = pipeline;
                } else if (pipeline instanceof DefaultStoreAndForwardEngine && ((DefaultStoreAndForwardEngine)pipeline).getSink() instanceof AggregateSink) {
                    ((AggregateSink)((DefaultStoreAndForwardEngine)pipeline).getSink()).removeSink(sink);
                    toShutdown = sink;
				}
			}

            if( toShutdown != null)
                toShutdown.shutdown();
            else {
                log.debugf("Tried to unregister non-existent history sink named '%s'. This may be due to the entire pipeline"
                        + " being removed first.", key);
			}
		}
		MDC.remove("store-forward-name");

        // The status tags for the whole pipeline name are removed even when only one member sink
        // was taken out; the next refresh writes tags again for any pipeline still in the map.
        statusTagManager.removeTagForSink(key);
	}

	/**
	 * A null flavour lists every registered pipeline; otherwise only pipelines whose top-level
	 * sink accepts the flavour are listed, using each sink's own name rather than the lower-cased
	 * key.
	 */
	@Override
	@Nonnull
	public List<String> getStores(HistoryFlavor flavor) {
		List<String> ret = new ArrayList<>();
		synchronized(dataStoreEngines) {
            for(Map.Entry<String, DataSink> e : dataStoreEngines.entrySet()) {
				if (flavor == null || e.getValue().acceptsData(flavor)) {
					ret.add(e.getValue().getPipelineName());
				}
			}
		}
		return ret;
	}

    /**
     * Used by registerSink when a plain sink names a pipeline that has no engine yet; the key is
     * already lower case.
     */
    protected StandardStoreAndForwardEngine createOrLoadEngine(String key) {
        StoreAndForwardConfigRecord settings = queryOrCreate3rdPartySFSettings(key);
        return ensureStoreAndForwardEngineLoaded(settings);
    }

    /**
     * Reads only records with IsThirdParty false; third-party engines are created on demand when a
     * sink registers under their name.
     */
    protected void loadSystemStoreAndForwardEngines() {
		List<StoreAndForwardConfigRecord> records = context.getPersistenceInterface()
			.query(new SQuery<>(StoreAndForwardConfigRecord.META, SQueryMode.SREAD_ONLY)
				.eq(StoreAndForwardConfigRecord.IsThirdParty, false));
		for(StoreAndForwardConfigRecord record : records)
            ensureStoreAndForwardEngineLoaded(record);
    }

    /**
     * Looks up the config record by lower-cased name and, if none exists, saves a new one marked
     * third-party, so a later call with the same name finds this record.
     */
    protected StoreAndForwardConfigRecord queryOrCreate3rdPartySFSettings(String name) {
        // just in case
		name = name.toLowerCase();
		SQuery<StoreAndForwardConfigRecord> q = new SQuery<StoreAndForwardConfigRecord>(
                StoreAndForwardConfigRecord.META, SQueryMode.SREAD_ONLY)
                .eq(StoreAndForwardConfigRecord.Name, name);
		StoreAndForwardConfigRecord rec = context.getPersistenceInterface().queryOne(q);
		if( rec == null ) {
			rec = context.getPersistenceInterface().createNew(StoreAndForwardConfigRecord.META);
			rec.setName(name);
			rec.setIsThirdParty(true);
			context.getPersistenceInterface().save(rec);
		}
		return rec;
    }

    /**
     * Returns the engine for the record, creating and registering it when the record's id is new
     * or its name has changed. Example: record 7 first loaded as "db1" and now named "db2" removes
     * the mapping 7 to "db1", builds a new engine under "db2", registers it, and unregisters the
     * "db1" engine.
     */
    protected StandardStoreAndForwardEngine ensureStoreAndForwardEngineLoaded(StoreAndForwardConfigRecord settings) {
        boolean register = false;
        StandardStoreAndForwardEngine engine;
        StandardStoreAndForwardEngine oldEngine = null;
        synchronized(sfEngines) {
            String name = sfIdMap.get(settings.getId());
            // if the name has changed for some reason, unload and force reload
            if( name != null && !TypeUtilities.equals(name, settings.getName()) ) {
                // The old engine is only removed from the maps here; it is shut down outside the
                // sfEngines lock by unregisterSink below.
                sfIdMap.remove(settings.getId());
                oldEngine = sfEngines.remove(name);
                name = null;
            }

            if(name == null) {
                name = settings.getName();
                sfIdMap.put(settings.getId(), name);

                StandardStoreAndForwardEngine newEngine;
                // Third-party records get a StandardStoreAndForwardEngine, while records backed by
                // a datasource get a StandardDatasourceSFEngine.
                if (settings.isThirdParty()) {
				    newEngine = new StandardStoreAndForwardEngine(context, name, "PrimarySFEngine");
                } else {
                    newEngine = new StandardDatasourceSFEngine(context, name, "PrimarySFEngine");
                }
                sfEngines.put(name, newEngine);
                register = true;
            }
            engine = sfEngines.get(name);
        }

        // The old engine is unregistered before the new one is registered; since the two have
        // different names, neither removal touches the other's entry.
        if(oldEngine != null) {
            unregisterSink(oldEngine, false);
        }

        // Settings are pushed on every call, so an update to a record that keeps its name still
        // reaches the running engine.
        engine.updateSettings(settings);

        // Queued sinks are attached before registerSink, so they are in the aggregate sink by the
        // time the engine starts.
        if(register) {
            if(!settings.isThirdParty()) {
                registerPipelineSinks(engine);
            }

            registerSink(engine);
        }
        return engine;
    }

    /**
     * An id not in sfIdMap, such as one never loaded or already removed, does nothing.
     */
    protected void unloadStoreAndForwardEngine(Long key) {
        StandardStoreAndForwardEngine engine = null;
        String name = null;
        synchronized(sfEngines) {
        	// first check if we already know this one
        	name = sfIdMap.remove(key);
        	if (name != null) {
				engine = sfEngines.remove(name);
        	}
        }
        if(engine != null) {
            unregisterSink(engine, false);
        }
	}

	/**
	 * Renames the config record found under the old name, or creates one if there is none, and
	 * saves it; a newly added datasource passes the same name twice.
	 */
	protected void updateDatasourceSFRecord(String oldName, String newName) {
		// create the record if it doesn't exist yet
		log.debugf("Updating store and forward settings for name '%s' (previous name: '%s')",newName, oldName);
		StoreAndForwardConfigRecord sfRecord = context.getPersistenceInterface()
				.queryOne(new SQuery<StoreAndForwardConfigRecord>(StoreAndForwardConfigRecord.META).eq(StoreAndForwardConfigRecord.Name, oldName));			
		// A record created here gets only a name set on it; its IsThirdParty flag is not set by
		// this method.
		if( sfRecord == null ) {
			sfRecord = context.getPersistenceInterface().createNew(StoreAndForwardConfigRecord.META);
		}
		sfRecord.setName(newName);
		
		context.getPersistenceInterface().save(sfRecord);

		// Notifies listeners of the update so the config listener added in setup can load or
		// rename the engine; a failure is logged without undoing the save.
		try {
			// Notify listeners
			context.getPersistenceInterface().notifyRecordUpdated(sfRecord);
		} catch(Exception e) {
			log.error("Error notifying record change.",e);
		}
	}

    /**
     * Removes an associated StoreAndForwardConfigRecord if it exists.
     * Note: we first delete the record and commit, then notify that it's deleted.
     */
    protected void removeDatasourceSFRecord(String name)
    {
		// The key is captured before deleteRecord, and listeners are notified only after
		// commitAndDetachDataSet, so listeners see a record that is already gone; the session is
		// closed in every case.
		PersistenceSession session = context.getPersistenceInterface().getSession();
		try {
			StoreAndForwardConfigRecord rec = session.queryOne(new SQuery<StoreAndForwardConfigRecord>(StoreAndForwardConfigRecord.META)
					.eq(StoreAndForwardConfigRecord.Name, name));
			KeyValue deletedRecordKey = null;
			if(rec != null)
			{
				deletedRecordKey = new KeyValue(rec);
				rec.deleteRecord();
			}
			session.commitAndDetachDataSet();
			if (deletedRecordKey != null) {
				try {
					context.getPersistenceInterface().notifyRecordDeleted(StoreAndForwardConfigRecord.META,deletedRecordKey);
				} catch(Exception e) {
					log.error("Error notifying system of deleted record.",e);
				}						
			}
		} finally {
			session.close();
		}
	}
	
	
	/**
	 * Returns an empty list, not null, when the store is unknown or has no quarantine manager.
	 */
	@Nonnull
	@Override
	public List<QuarantinedDataInfo> getQuarantinedDataInfo(@Nullable String dataStore) {
		DataSink sink = getStore(dataStore);
        if( sink != null && sink.getQuarantineManager() != null) {
			MDC.put("store-forward-name",sink.getPipelineName());
			List<QuarantinedDataInfo> ret = sink.getQuarantineManager().getQuarantinedDataInfo();
			MDC.remove("store-forward-name");
			return ret;
		}
		return Collections.emptyList();
	}

	/**
	 * An unknown store is ignored silently, unlike the export and import methods, which throw.
	 */
	@Override
	public void unquarantineData(@Nullable String dataStore, @Nonnull List<Long> quarantinedDataIds) {
		DataSink sink = getStore(dataStore);
		if( sink != null ) {
			MDC.put("store-forward-name",sink.getPipelineName());
			sink.getQuarantineManager().unquarantineData(quarantinedDataIds);
			MDC.remove("store-forward-name");
		}
	}

	@Override
	public void deleteQuarantinedData(@Nullable String dataStore, @Nonnull List<Long> quarantinedDataIds) {
        DataSink sink = getStore(dataStore);
        if( sink != null ) {
			MDC.put("store-forward-name",sink.getPipelineName());
			sink.getQuarantineManager().deleteQuarantinedData(quarantinedDataIds);
			MDC.remove("store-forward-name");
		}
	}

	/**
	 * Wraps the exported records in a "cachedata" element whose attributes give the source store
	 * name and the export time; any failure while writing is rethrown as an IOException.
	 */
	@Override
	public void exportQuarantinedToXML(String dataStore, List<Long> quarantinedDataIds, Writer writer) throws IOException {
		DataSink sink = getStore(dataStore);
		if(sink != null) {
			try {
				MDC.put("store-forward-name",sink.getPipelineName());
				HistoricalDataXmlWriter w = new HistoricalDataXmlWriter();
				w.initialize(writer);
				w.startElement("cachedata", new String[]{"sourceStore",dataStore,"creationTime",new Date().toString()});
				sink.getQuarantineManager().exportQuarantinedData(quarantinedDataIds, w);
				w.endElement();
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				MDC.remove("store-forward-name");
			}
		} else {
			throw new IOException(String.format("Data store '%s' not found.", dataStore));
		}
	}

	/**
	 * Import needs the sink's quarantine manager to be a QuarantineStore; otherwise an IOException
	 * is thrown, while errors raised during the import itself are only logged.
	 */
	@Override
	public void importQuarantinedFromXML(String dataStore, InputStream is) throws IOException {
		DataSink sink = getStore(dataStore);
        QuarantineManager qMgr = sink == null ? null : sink.getQuarantineManager();
		if(qMgr != null && qMgr instanceof QuarantineStore) {
			try {
                QuarantinedXmlImporter importer = new QuarantinedXmlImporter(context, this, (QuarantineStore)qMgr);
				importer.doImport(is);
			} catch (Exception e) {
				log.error(String.format("Error importing quarantined data for store '%s'",dataStore),e);
			}
		} else {
			throw new IOException(String.format("Data store '%s' not found, or does not currently support quarantined data", dataStore));
		}
	}
	
	// flavor registry stuff
	private String flavorKey(String type, String subtype) {
		// A null subtype becomes empty and the subtype is lower-cased, but the type keeps its
		// case: ("tag", null) gives "tag/", and ("tag", "SQL") gives "tag/sql".
		return String.format("%s/%s",type,StringUtils.defaultString(subtype).toLowerCase());
	}

	/**
	 * A flavour with the same type and case-insensitive subtype as an existing one replaces it.
	 */
	public void registerHistoryFlavor(HistoryFlavor flavor) {
		flavorRegistry.put(flavorKey(flavor.typeId(), flavor.subTypeId()), flavor);
	}

	public void unregisterHistoryFlavor(HistoryFlavor flavor) {
		flavorRegistry.remove(flavorKey(flavor.typeId(), flavor.subTypeId()));
	}

	public HistoryFlavor lookupFlavor(String type, String subtype) {
		return flavorRegistry.get(flavorKey(type, subtype));
	}

	/**
	 * Turns datasource add, rename and delete events into matching store-and-forward config record
	 * changes, but changes records only when this gateway is the redundancy master; the name cache
	 * is kept up to date on every node.
	 */
	private class DatasourceRecordListener implements IRecordListener<DatasourceRecord>{

		/**
		 * We need to cache the name here, because when we get a recordDeleted, we only get the
		 * id, and we need the name to properly delete the related SFRecord.
		 */
		private Map<Long,String> nameCache;

		public DatasourceRecordListener() {
			nameCache = new HashMap<>();
		}

		/**
		 * Loads every existing datasource id and name from local persistence; it must run before
		 * the listener receives events.
		 */
		public void init(GatewayContext ctx) {
			for( DatasourceRecord r : (List<DatasourceRecord>) ctx.getLocalPersistenceInterface()
					.query(new SQuery(DatasourceRecord.META)) )
				nameCache.put(r.getId(), r.getName());
		}

		@Override
		public void recordAdded(DatasourceRecord record) {
			log.debug("New datasource added: "+record.getName());
			nameCache.put(record.getId(),record.getName());
			// Adding a datasource creates or renames its config record under the same name, which
			// then causes its engine to load through the config listener.
			if( context.getRedundancyManager().isMaster() )
				updateDatasourceSFRecord(record.getName(),record.getName());
		}
		@Override
		public void recordDeleted(KeyValue key) {
			log.debug("Deleted datasource id: "+key);
			long id = key.getAsLong();
			String name = nameCache.remove(id);
			// A delete whose id was never cached cannot be mapped to a config record, so nothing
			// is removed.
			if( name != null && context.getRedundancyManager().isMaster() )
				removeDatasourceSFRecord(name);

		}
		@Override
		public void recordUpdated(DatasourceRecord record) {
			log.debug("Datasource edited: "+record.getName());
			String oldName = nameCache.get(record.getId());
			nameCache.put(record.getId(), record.getName());
			// The config record is renamed only when the name changes, ignoring case, or when the
			// old name was never cached; changing only the letter case leaves it alone.
			if( context.getRedundancyManager().isMaster() ) {
				if (oldName == null || !oldName.equalsIgnoreCase(record.getName()))
				updateDatasourceSFRecord(oldName == null ? record.getName() : oldName, record.getName());
			}
		}
	}

    /**
     * Mirrors each registered pipeline's sink status into system tags under
     * StoreAndForward/<pipeline>/, writing per-sink values and then pipeline-wide totals on each
     * refresh.
     */
    private class StoreAndForwardStatusTagManager extends AbstractGWSubStatusTagManager {

        private static final String ROOT = "StoreAndForward";
        private static final String AVAILABLE = "Available";
        private static final String DROPPED = "Dropped";
        private static final String QUARANTINED = "Quarantined";
        private static final String IS_STORE = "IsStore";
        private static final String PENDING_RECORDS = "PendingRecords";
        private static final String MAX_RECORDS = "MaxRecords";
        private static final String DROPPED_RECORDS = "DroppedRecords";
        private static final String CAN_QUARANTINE = "CanQuarantine";
        private static final String QUARANTINED_RECORDS = "QuarantinedRecords";
        private static final String TOTAL = "Total";
        private static final String AVERAGE_DURATION = "AverageDuration";
        private static final String MAX_DURATION = "MaxDuration";
        private static final String MIN_DURATION = "MinDuration";
        private static final String THROUGHPUT = "Throughput";
        private static final String TIME_UNIT = "TimeUnit";
        private static final String STORAGE_METRICS = "StorageMetrics";
        private static final String FORWARD_METRICS = "ForwardMetrics";
        private static final String TAKE_METRICS = "TakeMetrics";
        private static final String SEP = "/";

        /**
         * The localised name used as the path segment for the local disk cache sink; it must match
         * the name refresh derives from that sink's description key for the removal below to hit
         * the same tags.
         */
        private final String localCacheName = BundleUtil.i18n("StoreAndForward.DataSinks.HSQL.Name");

        public StoreAndForwardStatusTagManager() {
            super();
            // When a pipeline's disk store is disabled, its cache subtree is removed, since
            // refresh would no longer write tags there.
            StoreAndForwardConfigRecord.META.addRecordListener(new RecordListenerAdapter<StoreAndForwardConfigRecord>() {
                @Override
                public void recordUpdated(StoreAndForwardConfigRecord record) {
                    if (!record.getEnableDiskStore()) {
                        removeTagPath(ROOT + SEP + record.getName().toLowerCase() + SEP + localCacheName);
                    }
                }
            });
        }

        @Override
        protected void setupTags() {

        }

        /**
         * The name passed in is the lower-cased pipeline key, so it matches the paths written by
         * refresh.
         */
        public void removeTagForSink(String sinkName) {
            removeTagPath(ROOT + SEP + sinkName);
        }

        private void removeTagPath(String path) {
            // Removal is skipped when no system tag manager is available.
            GatewaySystemTags tagManager = mgr();
            if (tagManager != null) {
                tagManager.removeTag(path);
            }
        }

        @Override
        public void refresh() {
            // Walks the top-level sinks by lower-cased key; each sink's getInfo entries become
            // sub-folders named by the localised description, falling back leniently when no
            // translation is found.
            dataStoreEngines.forEach((name, sink) -> {

                // A local holder, because the lambda below cannot reassign local variables, but it
                // can change fields on a final object.
                class AggregateStat {
                    boolean available = true;
					int dropped = 0;
					int quarantined = 0;
                }
                //aggregate stat that includes isAvailable, dropped and quarantined accumulate across all DataSinks
                AggregateStat aggregateStat = new AggregateStat();

                String basePath = ROOT + SEP + name + SEP;
                sink.getInfo().forEach(sinkInfo -> {
                    String sinkName = BundleUtil.get().getStringLenient(sinkInfo.getDescriptionKey());
                    String sinkPath = basePath + sinkName + SEP;
                    DataStoreStatus dataStoreStatus = sinkInfo.getDataStoreStatus();

                    // The pipeline is available only if every member is: with members reporting
                    // true and false, the aggregate is false. Dropped and quarantined counts are
                    // added up over data-store members only, so counts of 3 and 4 give 7.
                    aggregateStat.available = aggregateStat.available && sinkInfo.isAvailable();
                    val(sinkPath + AVAILABLE, sinkInfo.isAvailable());
                    val(sinkPath + IS_STORE, sinkInfo.isDataStore());

                    // Record counts and the storage, forward and take metrics are written only for
                    // members that are data stores and report a status; other members get only
                    // Available and IsStore.
                    if (sinkInfo.isDataStore() && dataStoreStatus != null) {
						aggregateStat.dropped    += dataStoreStatus.getDroppedDataCount();
						aggregateStat.quarantined += dataStoreStatus.getQuarantinedDataCount();

						val(sinkPath + PENDING_RECORDS,      dataStoreStatus.getPendingDataCount());
                        val(sinkPath + MAX_RECORDS,          dataStoreStatus.getMaxRecords());
                        val(sinkPath + DROPPED_RECORDS,      dataStoreStatus.getDroppedDataCount());
                        val(sinkPath + CAN_QUARANTINE,       dataStoreStatus.canQuarantine());
                        val(sinkPath + QUARANTINED_RECORDS,  dataStoreStatus.getQuarantinedDataCount());

                        // collect and refresh all the metrics
                        String storageMetricsPath = basePath + sinkName + SEP + STORAGE_METRICS;
                        StatMetric storageMetric = dataStoreStatus.getStorageMetric();
                        refreshMetric(storageMetricsPath, storageMetric);

                        String forwardMetricPath = basePath + sinkName + SEP + FORWARD_METRICS;
                        StatMetric forwardMetric = dataStoreStatus.getForwardMetric();
                        refreshMetric(forwardMetricPath, forwardMetric);

                        String takeMetricPath = basePath + sinkName + SEP + TAKE_METRICS;
                        StatMetric takeMetric = dataStoreStatus.getTakeMetric();
                        refreshMetric(takeMetricPath, takeMetric);
					}
                });

                // now that we've consolidated all the stats, fill out the remaining
                val(basePath + AVAILABLE, aggregateStat.available);
				// The pipeline-level totals are written after all members have been processed, so
				// they reflect the whole pipeline.
				val(basePath + DROPPED,      aggregateStat.dropped);
				val(basePath + QUARANTINED,  aggregateStat.quarantined);
            });
        }

        /**
         * Writes the six values of one metric under path/<name>; the time unit is written as its
         * string form.
         */
        private void refreshMetric(String path, StatMetric metric) {
            val(path + SEP + TOTAL, metric.getTotal());
            val(path + SEP + AVERAGE_DURATION, metric.getAvg());
            val(path + SEP + MAX_DURATION, metric.getMax());
            val(path + SEP + MIN_DURATION, metric.getMin());
            val(path + SEP + THROUGHPUT, metric.getThroughput());
            val(path + SEP + TIME_UNIT, metric.getTimeUnit().toString());
        }
    }

}
