/*
 * Keeps access settings by property name and turns the crawler setting into a pass-or-throw check.
 */
package com.garvozo.ignition.gateway.gan.services;

import java.util.HashMap;
import java.util.Map;

public class DiagnosticSecurityConfigValues {
    private Map<String, Object> accessProps = new HashMap<>();

    public void setAccessValue(String propertyName, Object value) {
        accessProps.put(propertyName, value);
    }

    /**
     * Returns normally only if the stored crawler value is true. A missing value counts as false,
     * and a refusal throws SecurityException, which crawlGateways turns into an error reply.
     */
    public void checkCrawlerAllowed() {
        boolean allowed = false;
        Object theValue = accessProps.get(DiagnosticService.PROP_CRAWLER_ALLOWED.getName());
        if (theValue == null) {
            allowed = false;
        } else {
            allowed = (boolean) theValue;
        }

        if (!allowed) {
            throw new SecurityException("Crawler service is disabled on this gateway. No results will be returned.");
        }
    }

}
