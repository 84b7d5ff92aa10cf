/*
 * Declares the Edge gateway's settings as static BasicProperty constants, each pairing a key name
 * with a value type and, for most of them, a default value. The Description and DefaultValue
 * annotations hold their own text for documentation, so changing a default in a constructor call
 * does not change the annotation, and the reverse is also true.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

/**
 * Property definitions for Edge configuration.
 */
public class EdgeSystemProperties {
    /**
     * Private constructor, so the class is never instantiated and only holds its constants.
     */
    private EdgeSystemProperties() {}

    @Description("The name of the default Edge project. Only one project can exist in an Edge gateway.\n")
    @DefaultValue("Edge")
    public static final BasicProperty<String> ProjectName = new BasicProperty<>("ProjectName",
            String.class,
            "Edge");

    @Description("The tag provider to be used for Edge. Only one realtime tag provider can exist in an Edge gateway.\n")
    @DefaultValue("edge")
    public static final BasicProperty<String> TagProvider = new BasicProperty<>("TagProvider",
            String.class);

    @Description("If checked, writes to any tag within the Edge tag provider will be rejected, regardless of the target tag's permissions.\n")
    @DefaultValue("false")
    public static final BasicProperty<Boolean> ReadOnly = new BasicProperty<>("ReadOnly",
            Boolean.class,
            false);

    @Description("The name of the default Edge historian. Only one historian can exist in an Edge gateway.\n")
    @DefaultValue("Edge Historian")
    public static final BasicProperty<String> HistorianName = new BasicProperty<>("HistorianName",
            String.class,
            "Edge Historian");

    @DefaultValue("VISION")
    public static final BasicProperty<Visualization> VisualizationName = new BasicProperty<>("VisualizationName",
                                                                                             Visualization.class,
                                                                                             Visualization.VISION);

    /**
     * Values for VisualizationName. EdgeSystemPropertiesRecord declares a separate enum with the
     * same constants, so converting between the two goes by constant name.
     */
    public enum Visualization {
        VISION,
        PERSPECTIVE
    }
}
