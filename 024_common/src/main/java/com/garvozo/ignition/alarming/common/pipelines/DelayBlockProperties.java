/*
 * Keys for the delay block: its factory id and a delay property whose default value is 5 × 1000 =
 * 5000.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface DelayBlockProperties extends CommonBlockProperties {

    String FACTORY = "com.garvozo.delayBlockFactory";

    Property<Long> DELAY = new BasicProperty<>("delay", Long.class, 5L * 1000L);
}
