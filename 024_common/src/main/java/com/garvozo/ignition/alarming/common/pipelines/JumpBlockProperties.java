/*
 * Keys for the jump block: its factory id and a pipeline name, which is stored as a string.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface JumpBlockProperties {

    String FACTORY = "com.garvozo.jumpBlockFactory";

    Property<String> PIPELINE_NAME = new BasicProperty<>("pipelineName", String.class);
}
