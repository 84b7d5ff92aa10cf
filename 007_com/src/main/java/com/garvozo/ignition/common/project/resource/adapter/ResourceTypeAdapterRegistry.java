/*
 * Singleton registry that maps legacy resource type keys to adapters, which supply the new type
 * id, directory, file name and data conversion for each key. The private constructor fills the map
 * with the built-in adapters. Callers may add or replace entries later through registerAdapter.
 * getAdapter never returns null: for an unregistered key it falls back to a
 * DefaultResourceTypeAdapter that keeps the legacy key as the new type. The map is concurrent, so
 * registration and lookup need no external locking.
 */
package com.garvozo.ignition.common.project.resource.adapter;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Map;

import javax.annotation.Nonnull;

public class ResourceTypeAdapterRegistry {
    private static LoggerEx LOG = LoggerEx.newBuilder().build("common.ResourceTypeAdapterRegistry");

    /**
     * Declared after LOG so the logger already exists when the constructor's registerAdapter calls
     * might warn. Static initializers run in textual order.
     */
    private static final ResourceTypeAdapterRegistry INSTANCE = new ResourceTypeAdapterRegistry();

    public static ResourceTypeAdapterRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Keyed by the legacy type string, and the last registration for a key wins.
     */
    private final Map<String, ResourceTypeAdapter> adapters = Maps.newConcurrentMap();

    private ResourceTypeAdapterRegistry() {
        // Core Platform Adapters
        registerAdapter("sr.script.project", new ScriptAdapter("project"));
        registerAdapter("sr.script.shared", new ScriptAdapter("shared"));
        registerAdapter("sr.global.props", new DefaultResourceTypeAdapter(GlobalProps.RESOURCE_TYPE.typeId()));
        registerAdapter("event.scripts", new DefaultResourceTypeAdapter(ScriptConfig.RESOURCE_TYPE.typeId()));
        registerAdapter("sr.script.library", new DefaultResourceTypeAdapter(ScriptLibrary.RESOURCE_TYPE.typeId()));
        registerAdapter("designer.general.props", new DefaultResourceTypeAdapter("designer-properties"));

        // Perspective
        registerAdapter("perspective-view", new DefaultResourceTypeAdapter("views"));
        registerAdapter("perspective-style-class", new DefaultResourceTypeAdapter("style-classes"));
        registerAdapter("perspective-page-config", new DefaultResourceTypeAdapter("page-config"));
        registerAdapter("perspective-general", new DefaultResourceTypeAdapter("general-properties"));
        registerAdapter("perspective-session-props", new DefaultResourceTypeAdapter("session-props"));
        registerAdapter("perspective-script-config", new DefaultResourceTypeAdapter("session-scripts"));
        registerAdapter("perspective-permissions", new DefaultResourceTypeAdapter("session-permissions"));

        registerAdapter("group", new DefaultResourceTypeAdapter("transaction-groups"));
        registerAdapter("com.ia.report", new DefaultResourceTypeAdapter("reports"));
        // SFC data gets special handling: it is gunzipped and saved as sfc.xml instead of
        // data.bin.
        registerAdapter("sfc-chart-ui-model", new SfcTypeAdapter());
        registerAdapter("alarm-pipeline", new DefaultResourceTypeAdapter("alarm-pipelines"));
        registerAdapter("webdev-resource", new DefaultResourceTypeAdapter("resources"));
        registerAdapter("window", new DefaultResourceTypeAdapter("windows"));

        // Vision
        registerAdapter("component-template", new VisionTemplateAdapter());
        registerAdapter("client_tags", new DefaultResourceTypeAdapter("client-tags"));

        registerAdapter("general.props", new DefaultResourceTypeAdapter("general-properties"));
        registerAdapter("login.props", new DefaultResourceTypeAdapter("login-properties"));
        registerAdapter("polling.props", new DefaultResourceTypeAdapter("polling-properties"));
        registerAdapter("ui.props", new DefaultResourceTypeAdapter("ui-properties"));
        registerAdapter("launch.props", new DefaultResourceTypeAdapter("launch-properties"));
        // Shares the new type with designer.general.props, so with the default getResourceDir both
        // legacy keys map to the same directory.
        registerAdapter("fpmi.designer.props", new DefaultResourceTypeAdapter("designer-properties"));
        registerAdapter("palette", new DefaultResourceTypeAdapter("custom-palettes"));
        registerAdapter("client.event.scripts", new DefaultResourceTypeAdapter("client-event-scripts"));
    }

    public void registerAdapter(String resourceType, ResourceTypeAdapter adapter) {
        // A duplicate key is only logged, never rejected. The new adapter replaces the old one.
        if (adapters.containsKey(resourceType)) {
            LOG.warnf("ResourceTypeAdapter '%s' already exists.  New adapter will replace existing.", resourceType);
        }
        adapters.put(resourceType, adapter);
    }

    @Nonnull
    public ResourceTypeAdapter getAdapter(@Nonnull String resourceType) {
        // getOrDefault builds a fresh default adapter on every call, including hits, and does not
        // store it. For example, an unknown key "foo" yields an adapter whose new type is "foo".
        return adapters.getOrDefault(resourceType, new DefaultResourceTypeAdapter(resourceType));
    }
}
