/*
 * Keys for the splitter block: its factory id and an output count that defaults to 2.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface SplitterBlockProperties {

    String FACTORY = "com.garvozo.splitterBlockFactory";

    Property<Integer> OUTPUT_COUNT = new BasicProperty<>("outputCount", Integer.class, 2);
}
