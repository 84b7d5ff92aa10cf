/*
 * Builds pipeline blocks by reflectively calling the given class's constructor that takes an
 * AlarmNotificationContext and a PropertySet, and reports the id it was registered with.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.common.config.PropertySet;

import java.lang.reflect.Constructor;

public class ReflectionLookupPipelineBlockFactory implements PipelineBlockFactory {

    private final String id;
    private final Class<? extends AbstractPipelineBlock> blockClazz;

    public ReflectionLookupPipelineBlockFactory(String id,
                                                Class<? extends AbstractPipelineBlock> blockClazz) {
        this.id = id;
        this.blockClazz = blockClazz;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public PipelineBlock create(AlarmNotificationContext context, PropertySet configProps) {
        try {
            // getConstructor finds only a public constructor with exactly these parameter types,
            // so a block class without one fails on every create call.
            Constructor<? extends AbstractPipelineBlock> ctor =
                blockClazz.getConstructor(AlarmNotificationContext.class, PropertySet.class);

            return ctor.newInstance(context, configProps);
        } catch (Exception e) {
            // Any reflective failure, including an exception thrown inside the block's
            // constructor, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
