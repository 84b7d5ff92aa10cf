/*
 * Property keys that blocks share: the id of the factory that builds a block, the block's own
 * UUID, and the UUID that its output points to.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.UUID;

public interface CommonBlockProperties {

    Property<String> FACTORY_ID = new BasicProperty<>("factoryId", String.class);
    Property<UUID> BLOCK_ID = new BasicProperty<>("blockId", UUID.class);
    Property<UUID> OUTPUT_ID = new BasicProperty<>("outputId", UUID.class);
}
