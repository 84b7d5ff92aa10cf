/*
 * Declares shared NodeAttribute constants, each built from a string id, for tagging nodes by kind
 * of configuration. Interface fields are implicitly public, static and final, so each is a single
 * instance.
 */
package com.garvozo.ignition.common.tags.attribute;

import com.garvozo.ignition.common.tags.browsing.NodeAttribute;

/**
 * Node attributes common to all kinds of tags.
 */
public interface CommonTagAttributes {

    NodeAttribute Disabled = new NodeAttribute("disabled");
    NodeAttribute Alarms = new NodeAttribute("alarm");
    NodeAttribute Security = new NodeAttribute("security");
    NodeAttribute Scaling = new NodeAttribute("scaling");
    NodeAttribute Scripting = new NodeAttribute("scripting");
    NodeAttribute History = new NodeAttribute("history");
    NodeAttribute Inherited = new NodeAttribute("udt-inheritance");
    NodeAttribute Override = new NodeAttribute("override");
    NodeAttribute AlarmMetrics = new NodeAttribute("alarm-metrics");
}
