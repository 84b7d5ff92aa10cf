/*
 * Keys for the switch block. The block works in Property or Expression mode, with Property as the
 * default. It keeps its outputs in an untyped list that defaults to null, and DEFAULT_CONDITION
 * holds the marker string _default_.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.List;

public interface SwitchBlockProperties {

    String FACTORY = "com.garvozo.switchBlockFactory";

    String DEFAULT_CONDITION = "_default_";

    Property<SwitchMode> MODE = new BasicProperty<>("mode", SwitchMode.class, SwitchMode.Property);
    Property<String> EXPRESSION = new BasicProperty<>("expression", String.class, "");
    Property<List> OUTPUT_TABLE = new BasicProperty<>("outputTable", List.class, null);

    enum SwitchMode {
        Property,
        Expression
    }
}
