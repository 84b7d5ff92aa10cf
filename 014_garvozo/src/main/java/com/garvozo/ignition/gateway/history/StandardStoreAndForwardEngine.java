/*
 * Builds a store-and-forward engine from a configuration record. updateSettings replaces the store
 * with a memory buffer, which may also be backed by a disk store in a multi-stage arrangement. It
 * then sets the forwarding thresholds and an optional time-of-day schedule, and restarts the
 * engine if it was running. Forwarding runs on a redundancy-aware forwarder. A new aggregate
 * target sink is built only when the engine was not running, and subclasses add targets to it
 * through configureTargetSink.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.history.forwarders.ForwarderThread;
import com.garvozo.ignition.gateway.history.forwarders.RedundancyAwareForwarder;
import com.garvozo.ignition.gateway.history.sf.sinks.AggregateSink;
import com.garvozo.ignition.gateway.history.stores.HsqlDataStore;
import com.garvozo.ignition.gateway.history.stores.MemoryStore;
import com.garvozo.ignition.gateway.history.stores.MultiStageStore;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class StandardStoreAndForwardEngine extends DefaultStoreAndForwardEngine {
    private static final String TASK_OWNER = "Store And Forward";

    protected GatewayContext context;

    public StandardStoreAndForwardEngine(GatewayContext context, String pipelineName, String engineName) {
        super(pipelineName, engineName);
        this.context = context;
    }

    /**
     * The cast holds only while the sink was set as an AggregateSink, as updateSettings does.
     */
    public AggregateSink getSink() {
        return (AggregateSink) super.getSink();
    }

    @Override
    public ForwarderThread createForwarder(DataStore s, DataSink sink, long forwardAge, int forwardCount, Timeline forwardSchedule, String pipelineName, String engineName) {
        return new RedundancyAwareForwarder(context, s, sink, forwardAge, forwardCount, forwardSchedule, pipelineName, engineName);
    }

    protected void configureTargetSink(AggregateSink sink) {
    }

    /**
     * Rebuild the data store(s) and forwarding settings from the given configuration, restarting the engine if it
     * was running.
     */
    protected void updateSettings(StoreAndForwardConfigRecord settings) {
        // Shutting down first stops the forwarder and old store before they are replaced; the
        // final startup then hands the new thresholds and schedule to a fresh forwarder.
        boolean wasStarted = isStarted();
        if (wasStarted)
            shutdown();

        // Set before the sink is built, so AggregateSink and configureTargetSink see the new name.
        setPipelineName(settings.getName());

        MemoryStore memStore = new MemoryStore(settings.getName(), settings.getBufferSize());
        DataStore sourceStore = memStore;
        if (settings.getEnableDiskStore()) {
            HsqlDataStore diskCache = new HsqlDataStore(settings.getName(),
                    settings.getStoreMaxRecords(), GatewayUtils.getSubDir(context.getSystemManager().getDataDir(), "datacache", settings.getName()));

            // Schema cleanup on the disk cache runs every 30 minutes under a key derived from the
            // pipeline name; the else branch unregisters that same key when the disk store is
            // disabled.
            context.getExecutionManager().registerAtFixedRate(TASK_OWNER, getTaskKey(settings),
                    diskCache::cleanupSchemas,
                    30, TimeUnit.MINUTES);

            // The disk cache also serves as the memory store's quarantine store.
            memStore.setQuarantineStore(diskCache);

            // No fallback to the memory store when forwarding from the disk store or when a store write threshold is zero
            boolean noPrimaryFallback = settings.getForwardFromStore() ||
                    settings.getStoreWriteTime() == 0 || settings.getStoreWriteSize() == 0;

            // For example, forwarding not from the store with write time 5 and size 100 gives
            // false, while write time 0 with size 100 gives true.
            sourceStore = new MultiStageStore(settings.getName(), memStore, diskCache, settings.getStoreWriteTime(), settings.getStoreWriteSize(), noPrimaryFallback);
        } else
            context.getExecutionManager().unRegister(TASK_OWNER, getTaskKey(settings));
        setStore(sourceStore);

        // A running engine keeps its existing sink, which the shutdown and startup around this
        // method stop and start again.
        if (!wasStarted) {
            AggregateSink targetSink = new AggregateSink(getPipelineName());
            configureTargetSink(targetSink);
            setSink(targetSink);
        }

        setForwardAge(settings.getForwardWriteTime());
        setForwardCount(settings.getForwardWriteSize());
        Timeline schedule = null;
        // A disabled schedule, a blank pattern or a parse error leaves the schedule null, which
        // getInfo treats as no restriction; a parse error is only logged.
        if (settings.isScheduleEnabled() && !StringUtils.isBlank(settings.getSchedulePattern())) {
            try {
                schedule = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(settings.getSchedulePattern());
            } catch (Exception e) {
                getLogger().error(String.format("[%s] Error parsing store and forward pipeline schedule.", settings.getName()), e);
            }
        }
        setForwardSchedule(schedule);

        if (wasStarted)
            startup();
    }

    @Nonnull
    private static String getTaskKey(StoreAndForwardConfigRecord settings) {
        // For a pipeline named Main this gives "schema prune - Main", so register and unregister
        // address the same task.
        return String.format("schema prune - %s", settings.getName());
    }

}
