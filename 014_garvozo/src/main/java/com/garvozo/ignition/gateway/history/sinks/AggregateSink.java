/*
 * Routes each history record to the first child sink whose acceptsData returns true for the
 * record's flavor, and caches that choice per flavor. The sinks list's own monitor guards the
 * list, the flavor cache and the started flag. The aggregate accepts data only while every child
 * accepts, and it starts and stops all children together.
 */
package com.garvozo.ignition.gateway.history.sinks;

import com.garvozo.ignition.gateway.history.BasicDataSinkInfo;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.QuarantineManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AggregateSink implements DataSink {
	List<DataSink> sinks;
	boolean started = false;
	private String name;
	
	public AggregateSink(String pipelineName, DataSink... dataSinks) {
		this.name=pipelineName;
		// A synchronized list makes single add calls atomic, but iteration elsewhere still takes
		// the list's monitor explicitly. A null varargs array leaves the list empty.
		this.sinks = Collections.synchronizedList(new ArrayList<DataSink>());
		if (dataSinks!=null) sinks.addAll(Arrays.asList(dataSinks));
	}
	
	@Override
	public String getPipelineName() {
		return name;
	}
	
	public void addSink(DataSink sink) {
		sinks.add(sink);
		// A sink added after startup is started at once so it matches its siblings.
		if (started) sink.startup();
	}
	public void removeSink(DataSink sink) {
		synchronized (sinks) {
			sinks.remove(sink);
			sink.shutdown();
			// Cleared so that any flavor cached to the removed sink is looked up again among the
			// remaining ones.
			classSinkCache.clear();
		}
	}

	@Override
	public List<DataSinkInformation> getInfo() {
		BasicDataSinkInfo info = new BasicDataSinkInfo();
		info.setDescriptionKey("StoreAndForward.DataSinks.Datasource.Aggregate.Name");
		info.setIsAvailable(isAccepting());
		info.setIsStore(false);
		return Arrays.asList((DataSinkInformation)info);
	}

	@Override
	public QuarantineManager getQuarantineManager() {
		return null; // never needed here.
	}

	@Override
	public boolean isAccepting() {
		synchronized (sinks) {
			// One child that is not accepting makes the whole aggregate refuse. With no children
			// the loop never runs, so the result is true.
			for (DataSink s: sinks)  {
				if (!s.isAccepting()) return false;
			}
			return true;
		}
	}

	@Override
	public void shutdown() {
		synchronized (sinks) {
			for (DataSink s: sinks)  {
				s.shutdown();
			}
			started = false;
		}
	}

	@Override
	public void startup() {
		synchronized (sinks) {
			for (DataSink s: sinks)  {
				s.startup();
			}
			started = true;
		}
	}

	/**
	 * Plain HashMap, read and written only under the sinks lock.
	 */
	private final Map<HistoryFlavor, DataSink> classSinkCache = new HashMap<HistoryFlavor, DataSink>();

	
	private DataSink findSinkForType(HistoryFlavor dataType) {
		synchronized (sinks) {
			DataSink x = classSinkCache.get(dataType);

			if (x != null) return x;  
			// The first match in list order wins: if two children accept the same flavor, the one
			// added earlier is cached and used from then on. A flavor that no child accepts is not
			// cached, and the method returns null.
			for (DataSink s: sinks)  {
				if (s.acceptsData(dataType)) {
					classSinkCache.put(dataType, s);
					return s;
				}
			}
		}
		return null;
	}

	@Override
	public boolean acceptsData(HistoryFlavor dataType) {
		return findSinkForType(dataType) != null;
	}
	
	
	@Override
	public boolean isLicensedFor(HistoryFlavor dataType)  {
		DataSink sink = findSinkForType(dataType);
		return sink != null && sink.isLicensedFor(dataType);
	}

	
	@Override
	public void storeData(HistoricalData data) throws Exception {
		DataSink s = findSinkForType(data.getFlavor());
		if (s!=null) s.storeData(data);
		else throw new IllegalArgumentException("This data sink does not accept data of the given type.");
	}

}
