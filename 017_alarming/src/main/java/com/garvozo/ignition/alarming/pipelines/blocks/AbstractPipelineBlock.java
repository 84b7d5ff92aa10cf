/*
 * Shared base for pipeline blocks. It keeps the notification context and the block's configuration
 * properties. It also resolves a configured output id to a block, falling back to the NoOpBlock
 * entry so that an unset or unknown output ends the path. The logger is per instance and named
 * after the concrete subclass.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Map;
import java.util.UUID;

public abstract class AbstractPipelineBlock implements PipelineBlock {

    protected final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Blocks." + getClass().getSimpleName());

    private final AlarmNotificationContext context;

    private final PropertySet configProps;

    protected AbstractPipelineBlock(AlarmNotificationContext context, PropertySet configProps) {
        this.context = context;
        this.configProps = configProps;
    }


    /**
     * If the property is absent, the id becomes NoOpBlock.BLOCK_ID. If the id is not in the map,
     * the NoOp entry is returned as well, so the result is null only when the map lacks a NoOp
     * entry.
     */
    protected PipelineBlock getOutputBlock(Map<UUID, PipelineBlock> map, Property<UUID> outputId) {
        return map.containsKey(getBlockIdOrNoOpId(outputId)) ? map.get(getBlockIdOrNoOpId(outputId)) : map.get(NoOpBlock.BLOCK_ID);
    }
    protected UUID getBlockIdOrNoOpId(Property<UUID> outputId) {
        return configProps.contains(outputId) ? configProps.get(outputId) : NoOpBlock.BLOCK_ID;
    }

    protected AlarmNotificationContext getContext() {
        return context;
    }

    protected PropertySet getConfigProps() {
        return configProps;
    }

    protected LoggerEx getLog() {
        return log;
    }


}
