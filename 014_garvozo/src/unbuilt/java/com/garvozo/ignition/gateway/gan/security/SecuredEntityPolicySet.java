/*
 * Holds the per-zone policies of one SecuredEntity annotation, together with a reference count.
 * getDefinedProperties builds the configurable properties: the access level plus any that a
 * factory supplies. setPolicyForZone fills a HashMap cache keyed by zone id, and getPolicyForZone
 * falls back to the annotation's default access level for zones that have no entry.
 */
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class SecuredEntityPolicySet {

    SecuredEntity annotation;
    Map<Long, SecuredEntityPolicy> policyCache = new HashMap<>();
    int refCounter = 0;

    public SecuredEntityPolicySet(SecuredEntity annotation) {
        this.annotation = annotation;
    }

    public String getId() { return annotation.id(); }
    public SecuredEntity getEntity() { return annotation; }

    public void incrementCounter() {
        refCounter++;
    }
    /**
     * Returns true once the count drops to zero or below: after two increments, the first call
     * leaves 1 and returns false, and the second leaves 0 and returns true.
     */
    public boolean decrementCounter() {
        return --refCounter <= 0;
    }

    public List<DescriptiveProperty<?>> getDefinedProperties(GatewayContext context) {
        List<DescriptiveProperty<?>> availableProps = new ArrayList<>();

        BasicDescriptiveProperty<SecuredEntity.AccessLevel> accessLevel = new BasicDescriptiveProperty<>(SecuredEntity.ACCESS_LEVEL);
        accessLevel.setDefaultValue(annotation.defaultAccessLevel());
        availableProps.add(accessLevel);

        //If the developer supplies their own config properties, then add them to our set of available props.
        if (annotation.configPropDescriptionFactory() != null) {
            // The factory class is instantiated anew on each call through Class.newInstance. If
            // that fails, the error is logged and the list holds only the access-level property.
            // Exceptions thrown by getProperties itself are not caught here.
            try {
                SecuredEntity.ConfigPropDescriptionFactory factory = annotation.configPropDescriptionFactory().newInstance();
                List<DescriptiveProperty<?>> props = factory.getProperties(context);
                if (props != null && !props.isEmpty()) {
                    for (DescriptiveProperty<?> dp : props) {
                        availableProps.add(dp);
                    }
                }
            } catch (InstantiationException | IllegalAccessException e) {
                LoggerFactory.getLogger(getClass()).error("Error instantiating secured entity config property factory.", e);
            }
        }

        return availableProps;
    }

    public void setPolicyForZone(Long zone, SecuredEntityPolicy policy) {
        policyCache.put(zone, policy);
    }

    public boolean hasPolicyFor(Long zone) {
        return policyCache.containsKey(zone);
    }

    public SecuredEntityPolicy getPolicyForZone(Long zone) {
        // A zone with no entry gets a fresh default policy that is not stored, so hasPolicyFor
        // stays false for it. The default is built even when an entry exists, because
        // getOrDefault's argument is evaluated first.
        return policyCache.getOrDefault(zone, new SecuredEntityPolicy(annotation.defaultAccessLevel()));
    }

    public void clear() { policyCache.clear(); }
    public void clearZone(Long zone) {
        policyCache.remove(zone);
    }
}
