/*
 * Declares a runtime, inherited annotation that marks a secured entity by a required id, with
 * optional name and description keys and a default access level. It also names the classes of two
 * factories: one lists the entity's configurable properties for a gateway context, and one turns a
 * filled PropertySet into a config object. Both factories default to pass-through versions, which
 * list no properties and return the set unchanged.
 */
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface SecuredEntity {
    @FunctionalInterface
    interface ConfigPropDescriptionFactory {
        List<DescriptiveProperty<?>> getProperties(final GatewayContext context);
    }

    @FunctionalInterface
    interface ConfigFactory<T> {
        T create(PropertySet properties);
    }

    DescriptiveProperty<AccessLevel> ACCESS_LEVEL = new BasicDescriptiveProperty(
            "accessLevel", "gan.security.props.accessLevel", null, AccessLevel.class);

    /**
     * Keys under which SecuredEntityImplementation reads the class-level and method-level configs
     * from a SecurityContext.
     */
    String KEY_CLASS_CONFIG = "secEnt_class_cfc";
    String KEY_METHOD_CONFIG = "secEnt_method_cfc";


    enum AccessLevel {
        Deny,
        Allow
    }

    class DefaultConfigPropDescriptionFactory implements ConfigPropDescriptionFactory {
        @Override
        public List<DescriptiveProperty<?>> getProperties(final GatewayContext context) {
            return Collections.emptyList();
        }
    }

    class DefaultConfigFactory implements ConfigFactory<PropertySet> {
        @Override
        public PropertySet create(PropertySet properties) {
            return properties;
        }
    }


    // both name and description keys are optional
    String nameKey() default "";
    String descKey() default "";

    // unique identifier of the secured entity
    String id();

    Class<? extends ConfigPropDescriptionFactory> configPropDescriptionFactory() default DefaultConfigPropDescriptionFactory.class;
    /**
     * This is a raw type, so any ConfigFactory qualifies; RemoteSecurityConfigFactory is one that
     * yields a RemoteServiceSecurityConfig.
     */
    Class<? extends ConfigFactory> configFactory() default DefaultConfigFactory.class;

    AccessLevel defaultAccessLevel() default AccessLevel.Allow;

}
