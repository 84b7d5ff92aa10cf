/*
 * Joins one data store and one data sink and runs a forwarder thread that moves data from the
 * store to the sink. Incoming data goes to the store through storeData. Startup starts the store,
 * then the sink, clearing whichever throws, and then builds and starts the forwarder through the
 * overridable createForwarder. Shutdown stops the forwarder first, then the store and the sink.
 * Forwarding age, count and schedule are handed to the forwarder only at startup, so changes to
 * them take effect on the next startup.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.history.forwarders.ForwarderThread;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.log4j.MDC;

public class DefaultStoreAndForwardEngine implements StoreAndForwardEngine {
	protected static final int WAIT_TIME = 500;

	@Nullable
	protected DataStore dataStore;
	protected DataSink dataSink;
	protected boolean started = false;
	protected ForwarderThread consumer;
	protected boolean shutdown = false;

	/**
	 * -1 is the value the store/sink convenience constructor passes for both forwarding
	 * thresholds.
	 */
	private int forwardCount = -1;
	private long forwardAge = -1;
	private Timeline forwardSchedule = null;
	private String pipelineName;
	private final String engineName;
	protected LoggerEx log;


	/**
	 * Leaves store and sink null until setStore and setSink are called; the logger name is built
	 * from the engine name.
	 */
	protected DefaultStoreAndForwardEngine(String pipelineName, String engineName) {
		this.pipelineName = pipelineName;
		this.engineName = engineName;
		log = LoggerEx.newBuilder().build(String.format("StoreAndForward.Sink.%s", engineName));
	}

	protected DefaultStoreAndForwardEngine(DataStore store, DataSink sink) {
		this(store, sink, -1, -1, null);
	}

	public DefaultStoreAndForwardEngine(DataStore store, DataSink sink,
										long forwardAge, int forwardCount, Timeline forwardSchedule) {
		// The engine name joins the class simple names, e.g. MemoryStore with AggregateSink gives
		// "MemoryStore_AggregateSink_SFEngine"; the pipeline name comes from the store.
		this(store.getPipelineName(),
				store.getClass().getSimpleName() + "_" + sink.getClass().getSimpleName() + "_SFEngine");
		this.dataStore = store;
		this.dataSink = sink;
		this.forwardAge = forwardAge;
		this.forwardCount = forwardCount;
		this.forwardSchedule = forwardSchedule;
	}

	@Override
	public String getPipelineName() {
		return pipelineName;
	}

	public void setPipelineName(String name) {
		pipelineName = name;
	}

	public List<DataSinkInformation> getInfo() {
		List<DataSinkInformation> ret = new ArrayList<>();
		// Null checks are needed because startup clears a store or sink that failed to start.
		List<DataSinkInformation> l = dataStore == null ? null : dataStore.getInfo();
		if (l != null && !l.isEmpty())
			ret.addAll(l);

		l = dataSink == null ? null : dataSink.getInfo();

		if (l != null && !l.isEmpty()) {
			// The current time is converted to the timeline's style; when the schedule does not
			// cover it, each sink entry is wrapped as unavailable with a message naming the next
			// scheduled event, while store entries pass through unchanged.
			if (forwardSchedule != null && !forwardSchedule.covered(forwardSchedule.getStyle().toLongForStyle(System.currentTimeMillis()))) {
				LocalizedString msg = new LocalizedString("StoreAndForward.NotScheduled",
						forwardSchedule.getStyle().toDateForStyle(
								forwardSchedule.nextEvent(
										forwardSchedule.getStyle().toLongForStyle(System.currentTimeMillis()))));

				for (DataSinkInformation dsi : l)
					ret.add(new ExtendedDataSinkInfo(dsi, false, msg));
			} else {
				ret.addAll(l);
			}
		}
		return ret;
	}

	public QuarantineManager getQuarantineManager() {
		return dataStore != null ? dataStore.getQuarantineManager() : null;
	}

	public DataStore getStore() {
		return dataStore;
	}

	public DataSink getSink() {
		return dataSink;
	}

	public void setForwardAge(long forwardAge) {
		this.forwardAge = forwardAge;
	}

	public void setForwardCount(int forwardCount) {
		this.forwardCount = forwardCount;
	}

	public void setForwardSchedule(Timeline timeline) {
		this.forwardSchedule = timeline;
	}

	protected void setStore(DataStore store) {
		this.dataStore = store;
	}

	protected void setSink(DataSink sink) {
		this.dataSink = sink;
	}

	protected LoggerEx getLogger() {
		return log;
	}

	public boolean isStarted() {
		return started;
	}

	public void storeData(HistoricalData data) throws Exception {
		if (dataStore != null)
			dataStore.storeData(data);
	}

	/**
	 * A cleared store makes the engine refuse data, and the engine accepts or is licensed for a
	 * flavor only when both store and sink are present and both agree.
	 */
	public boolean isAccepting() {
		return dataStore != null && dataStore.isAccepting();
	}

	public boolean acceptsData(HistoryFlavor dataType) {
		return dataStore != null && dataSink != null &&
				dataStore.acceptsData(dataType) && dataSink.acceptsData(dataType);
	}

	public boolean isLicensedFor(HistoryFlavor dataType) {
		return dataStore != null && dataSink != null &&
				dataStore.isLicensedFor(dataType) && dataSink.isLicensedFor(dataType);
	}

	public ForwarderThread createForwarder(DataStore store, DataSink sink, long forwardAge, int forwardCount,
										   Timeline forwardSchedule, String pipelineName, String engineName) {
		return new ForwarderThread(store, sink, forwardAge, forwardCount, forwardSchedule, pipelineName, engineName);
	}

	public void startup() {
		started = true;
		shutdown = false;

		try {
			dataStore.startup();
		} catch (Exception e) {
			// The MDC key is put and then removed around the single error entry, so only that
			// entry carries the pipeline name.
			MDC.put("store-forward-name", pipelineName);
			getLogger().error("Error starting data store in store and forward engine.", e);
			MDC.remove("store-forward-name");
			// With the store cleared, storeData becomes a no-op and getInfo omits store entries.
			dataStore = null;
		}

		try {
			dataSink.startup();
		} catch (Exception e) {
			MDC.put("store-forward-name", pipelineName);
			getLogger().error("Error starting data sink in store and forward engine.", e);
			MDC.remove("store-forward-name");
			// Only a sink failure raises the shutdown flag; a store failure does not.
			this.shutdown = true;
			dataSink = null;
		}

		// The pipeline name comes from the store when it survived the startup step above, and
		// from the engine otherwise.
		consumer = createForwarder(dataStore, dataSink, forwardAge, forwardCount, forwardSchedule,
				dataStore != null ? dataStore.getPipelineName() : pipelineName, engineName);
		// The forwarder is created and started even when the store or sink was cleared, receiving
		// null in its place.
		consumer.start();
	}

	public void shutdown() {
		shutdown = true;
		started = false;

		if (consumer != null) {
			// The interrupt follows the shutdown request so a forwarder blocked in a wait or sleep
			// sees it; nulling the reference makes a second shutdown skip this step.
			consumer.shutdown();
			consumer.interrupt();
			consumer = null;
		}

		// The store or sink may have been cleared if it failed to start.
		if (dataStore != null) {
			// Exceptions while stopping the store or sink are swallowed so one failure does not
			// keep the other from shutting down.
			try {
				dataStore.shutdown();
			} catch (Exception ignored) {
			}
		}

		if (dataSink != null) {
			try {
				dataSink.shutdown();
			} catch (Exception ignored) {
			}
		}
	}
}
