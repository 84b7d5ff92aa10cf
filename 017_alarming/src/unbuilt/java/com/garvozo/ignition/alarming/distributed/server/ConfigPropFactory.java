/*
 * Describes and builds the remote alarm service's security settings, which consist of one string
 * property holding a comma-separated list of allowed pipeline patterns. create feeds each
 * configured property into a new AlarmConfigProps. The service later asks it, via
 * isPipelineAllowed, whether a pipeline may be listed or published to. A blank or absent list
 * leaves the pattern set empty, which allows every pipeline.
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

public class ConfigPropFactory implements SecuredEntity.ConfigPropDescriptionFactory,
                                          SecuredEntity.ConfigFactory<ConfigPropFactory.AlarmConfigProps> {

    /**
     * Comma-separated list of alarm pipeline patterns allowed for remote access.
     */
    private static final DescriptiveProperty<String> ALLOWED_PIPELINES =
            new BasicDescriptiveProperty<String>("alm-allowed-pipelines",
                                                 "alarm.gan.security.services.alarming.allowedpiplines",
                                                 null,
                                                 "alarm.gan.security.services.alarming.allowedpiplines.desc",
                                                 String.class,
                                                 "");

    /**
     * This is the only property offered for configuration.
     */
    @Override public List<DescriptiveProperty<?>> getProperties(GatewayContext context) {
        return Arrays.<DescriptiveProperty<?>>asList(ALLOWED_PIPELINES);
    }

    @Override
    public AlarmConfigProps create(PropertySet properties) {
        AlarmConfigProps alarmProps = new AlarmConfigProps();
        // Every property is stored by name; only the allowed-pipelines property also fills the
        // pattern set.
        for (PropertyValue pv : properties) {
            alarmProps.setAccessValue(pv.getProperty().getName(), pv.getValue());
        }
        return alarmProps;
    }

    public static class AlarmConfigProps {

        private Map<String, Object> accessProps = new HashMap<String, Object>();
        /**
         * Patterns accumulate across calls and are never cleared, so setting the property twice
         * adds to the set rather than replacing it.
         */
        private Set<String> allowedPipelines = new HashSet<String>();

        public void setAccessValue(String propertyName, Object value) {
            accessProps.put(propertyName, value);
            if (ALLOWED_PIPELINES.getName().equals(propertyName)) {
                // The value is cast to String, so a non-String value for this property throws
                // ClassCastException.
                if (!StringUtils.isBlank((String) value)) {
                    // Each part is trimmed of surrounding spaces, so "a, b" stores "b".
                    String arr[] = ((String) value).split(",");
                    for (String pipeline : arr) {
                        allowedPipelines.add(pipeline.trim());
                    }
                }
            }
        }

        public boolean isPipelineAllowed(String pipeline) {
            // No patterns means no restriction; otherwise the first matching pattern allows the
            // pipeline, and set order does not affect the result.
            if (allowedPipelines.isEmpty()) {
                return true;
            }
            for (String pattern : allowedPipelines) {
                if (SimplePatternSearcher.matches(pattern, pipeline)) {
                    return true;
                }
            }
            return false;
        }
    }

}
