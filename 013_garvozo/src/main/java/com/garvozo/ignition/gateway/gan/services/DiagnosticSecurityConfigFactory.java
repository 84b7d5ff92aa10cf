/*
 * Builds the diagnostic service's access settings by copying the crawler-allowed value from the
 * configured properties into a fresh DiagnosticSecurityConfigValues.
 */
package com.garvozo.ignition.gateway.gan.services;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;

public class DiagnosticSecurityConfigFactory implements SecuredEntity.ConfigFactory<DiagnosticSecurityConfigValues> {
    @Override
    public DiagnosticSecurityConfigValues create(PropertySet properties) {
        DiagnosticSecurityConfigValues config = new DiagnosticSecurityConfigValues();

        String myProp = DiagnosticService.PROP_CRAWLER_ALLOWED.getName();
        for (PropertyValue pv: properties) {
            // This is a prefix match, and every match is stored under the exact crawler name, so
            // when several properties match, the last one iterated wins.
            if (pv.getProperty().getName().startsWith(myProp)) {
                config.setAccessValue(myProp, pv.getValue());
            }
        }

        return config;
    }
}
