/*
 * Supplies the one configurable security property for remote alarming, a comma-separated list of
 * allowed pipeline patterns, and builds AlarmConfigProps from a property set. create passes each
 * property value to setAccessValue, which records it by name and parses the allowed list.
 * isPipelineAllowed then matches a pipeline against the parsed patterns.
 */
package com.garvozo.ignition.alarming.distributed.server;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigPropFactory implements SecuredEntity.ConfigPropDescriptionFactory, SecuredEntity.ConfigFactory<ConfigPropFactory.AlarmConfigProps> {
    /**
     * String property whose default is an empty string, which parses to no patterns and so allows
     * every pipeline.
     */
    private static final DescriptiveProperty<String> ALLOWED_PIPELINES =
            new BasicDescriptiveProperty("alm-allowed-pipelines",
                                         "alarm.gan.security.services.alarming.allowedpiplines",
                                         null,
                                         "alarm.gan.security.services.alarming.allowedpiplines.desc",
                                         String.class,
                                         "");

    public List<DescriptiveProperty<?>> getProperties(GatewayContext context) {
        // The returned list has a fixed size and holds only this one property.
        return Arrays.asList(ALLOWED_PIPELINES);
    }

    @Override
    public AlarmConfigProps create(PropertySet properties) {
        AlarmConfigProps alarmProps = new AlarmConfigProps();
        // Properties are applied in the set's iteration order; the allowed list accumulates across
        // values rather than being replaced.
        for (PropertyValue pv : properties) {
            alarmProps.setAccessValue(pv.getProperty().getName(), pv.getValue());
        }

        return alarmProps;
    }

    public static class AlarmConfigProps {
        /**
         * Keeps every value passed in, keyed by property name, including values this class does
         * not interpret.
         */
        private Map<String, Object> accessProps = new HashMap<>();
        private Set<String> allowedPipelines = new HashSet<>();

        public void setAccessValue(String propertyName, Object value) {
            accessProps.put(propertyName, value);

            // Values are split on commas and each entry is trimmed of surrounding spaces.
            // Repeated calls add to the set and never clear earlier entries.
            if (ALLOWED_PIPELINES.getName().equals(propertyName) && !StringUtils.isBlank((String)value)) {
                String arr[] = ((String)value).split(",");
                for (String pipeline : arr) {
                    allowedPipelines.add(pipeline.trim());
                }
            }
        }

        public boolean isPipelineAllowed(String pipeline) {
            // An empty pattern set means no restriction, so every pipeline is allowed.
            if (allowedPipelines.isEmpty()) {
                return true;
            }

            // One matching pattern is enough; HashSet iteration order does not affect the result.
            for (String pattern : allowedPipelines) {
                if (SimplePatternSearcher.matches(pattern, pipeline)) {
                    return true;
                }
            }

            return false;
        }
    }
}
