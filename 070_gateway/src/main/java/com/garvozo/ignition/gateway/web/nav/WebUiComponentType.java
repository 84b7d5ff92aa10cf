/*
 * Kinds of web UI component, each carrying the string serialized as "type".
 */
package com.garvozo.ignition.gateway.web.nav;

public enum WebUiComponentType {
    REACT_COMPONENT("react-component"),
    EXTENSION_POINT_RESOURCE_FORM("extension-point-resource-form");

    public final String type;

    WebUiComponentType(String type) {
        this.type = type;
    }
}
