/*
 * Keys for the scriptable block: the script text, and the handler name handleAlarm with its single
 * argument name event, which go with that script.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface ScriptableBlockProperties {

    String FACTORY = "com.garvozo.scriptableBlockFactory";

    Property<String> SCRIPT = new BasicProperty<>("script", String.class, "");

    String HANDLER_FUNCNAME = "handleAlarm";

    String[] HANDLER_ARG_NAMES = {"event"};
}
