package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.common.config.PropertySet;

/**
 * Builds pipeline blocks from stored properties; create returns a block that still needs
 * initialize before it can evaluate.
 */
public interface PipelineBlockFactory {
    String getId();

    /**
     * @param context An instance of AlarmNotificationContext.
     * @param config  The serialized properties block.
     * @return An instantiated but uninitialized block.
     */
    PipelineBlock create(AlarmNotificationContext context, PropertySet config);
}
