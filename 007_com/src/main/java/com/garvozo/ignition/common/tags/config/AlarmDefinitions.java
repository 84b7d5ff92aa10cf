/*
 * A named list type for alarm definitions, with all behavior inherited from ArrayList.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.alarming.config.AlarmDefinition;

import java.util.ArrayList;

public class AlarmDefinitions extends ArrayList<AlarmDefinition> {
    private static final long serialVersionUID = 1L;
}
