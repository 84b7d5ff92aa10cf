/*
 * Describes two boolean access settings for alarm services, acknowledge and shelve, and turns a
 * stored property set into an object that reports them. getProperties supplies the two
 * descriptors, and create copies each property value into a map keyed by property name. The
 * accessors read that map and fall back to the descriptor default when the name was never stored.
 */
package com.garvozo.ignition.gateway.alarming.distributed.server;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigPropFactory implements SecuredEntity.ConfigPropDescriptionFactory,
                                          SecuredEntity.ConfigFactory<ConfigPropFactory.AlarmConfigProps> {
    /**
     * Defaults to true, so acknowledging is allowed unless a stored value of false says otherwise.
     */
    public static final DescriptiveProperty<Boolean> ACK_ALLOWED = new BasicDescriptiveProperty(
            "alm-ack-allowed",
            "gan.security.services.alarming.ackallowed",
            "",
            Boolean.class,
            Boolean.TRUE);

    /**
     * Defaults to false, so shelving is denied unless a stored value of true enables it.
     */
    public static final DescriptiveProperty<Boolean> SHELVING_ALLOWED = new BasicDescriptiveProperty(
            "alm-shelving-allowed",
            "gan.security.services.alarming.shelvingallowed",
            "",
            Boolean.class,
            Boolean.FALSE);

    @Override
    public List<DescriptiveProperty<?>> getProperties(GatewayContext context) {
        return Arrays.asList(ACK_ALLOWED, SHELVING_ALLOWED);
    }

    @Override
    public AlarmConfigProps create(PropertySet properties) {
        AlarmConfigProps alarmProps = new AlarmConfigProps();

        // Every value is copied, including names other than the two above; if a name repeats, the
        // later value replaces the earlier one.
        for (PropertyValue pv : properties) {
            alarmProps.setAccessValue(pv.getProperty().getName(), pv.getValue());
        }

        return alarmProps;
    }

    public static class AlarmConfigProps {
        private Map<String, Object> accessProps = new HashMap<>();

        public void setAccessValue(String propertyName, Object value) {
            accessProps.put(propertyName, value);
        }

        public boolean isAckAllowed() {
            // A stored value wins over the default, so storing false under "alm-ack-allowed"
            // returns false even though the default is true.
            return (Boolean) accessProps.getOrDefault(ACK_ALLOWED.getName(), ACK_ALLOWED.getDefaultValue());
        }

        public boolean isShelvingAllowed() {
            return (Boolean) accessProps.getOrDefault(SHELVING_ALLOWED.getName(), SHELVING_ALLOWED.getDefaultValue());
        }
    }
}
