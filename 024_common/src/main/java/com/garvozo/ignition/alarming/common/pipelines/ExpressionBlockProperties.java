/*
 * Keys for the expression block: its factory id, the expression text, and two output UUIDs. One
 * output is for a true result and the other is for a false result.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.UUID;

public interface ExpressionBlockProperties {

    String FACTORY = "com.garvozo.expressionBlockFactory";

    Property<UUID> TRUE_OUTPUT_ID = new BasicProperty<>("trueOutput", UUID.class);
    Property<UUID> FALSE_OUTPUT_ID = new BasicProperty<>("falseOutput", UUID.class);

    Property<String> EXPRESSION = new BasicProperty<>("expression", String.class, "");
}
