package com.garvozo.ignition.alarming.pipelines;

import com.google.common.collect.Multimap;
import com.garvozo.ignition.alarming.pipelines.blocks.PipelineBlockFactory;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;

import java.util.List;

/**
 * Pipelines are identified by QualifiedPath. getTrackingContexts maps each pipeline to the alarms
 * it is currently processing.
 */
public interface AlarmPipelineManager {

    /**
     * Starts running the pipelines and evaluating alarm events through them.
     */
    void startup();

    /**
     * Stops the pipelines; no alarm events are evaluated afterwards.
     */
    void shutdown();

    List<QualifiedPath> getPipelineNames();

    void evaluate(QualifiedPath pipeline, AlarmEvent alarmEvent);

    void registerBlockFactory(PipelineBlockFactory blockFactory);

    void unregisterBlockFactory(String blockFactoryName);

    Multimap<QualifiedPath, TrackingContext> getTrackingContexts();

}
