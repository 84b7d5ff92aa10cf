/*
 * Shared NodeAttribute constants that flag tag nodes, such as disabled, alarm, scaling, scripting
 * and history, several with an error twin; as interface fields they are implicitly public, static
 * and final.
 */
package com.garvozo.ignition.common.tags.attribute;

import com.garvozo.ignition.common.tags.browsing.NodeAttribute;

public interface CommonTagAttributes {
    NodeAttribute Disabled = new NodeAttribute("disabled");
    NodeAttribute Alarms = new NodeAttribute("alarm");
    NodeAttribute Alarms_Error = new NodeAttribute("alarm_error");
    NodeAttribute Security = new NodeAttribute("security");
    NodeAttribute Scaling = new NodeAttribute("scaling");
    NodeAttribute Scaling_Error = new NodeAttribute("scaling_error");
    NodeAttribute Scripting = new NodeAttribute("scripting");
    NodeAttribute Scripting_Error = new NodeAttribute("scripting_error");
    NodeAttribute History = new NodeAttribute("history");
    NodeAttribute Inherited = new NodeAttribute("udt-inheritance");
    NodeAttribute Override = new NodeAttribute("override");
}
