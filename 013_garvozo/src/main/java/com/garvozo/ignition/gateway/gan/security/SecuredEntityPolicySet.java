package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * The SecuredEntityPolicySet is the set of zone policies for a single {@link SecuredEntity}
 */
public class SecuredEntityPolicySet {

    /**
     * Fields are package-private and unsynchronized; the manager guards access with its
     * securedEntities lock.
     */
    SecuredEntity annotation;
    Map<String, SecuredEntityPolicy> policyCache = new HashMap<>();
    /**
     * Counts registrations of the same entity id; the set is discarded when it drops to zero.
     */
    int refCounter = 0;

    public SecuredEntityPolicySet(SecuredEntity annotation) {
        this.annotation = annotation;
    }

    public String getId() {
        return annotation.id();
    }

    public SecuredEntity getEntity() {
        return annotation;
    }

    /**
     * Increment the count of registered entities under this configuration instance
     */
    public void incrementCounter() {
        ++refCounter;
    }

    /**
     * Decrement the count of registered entities under this configuration instance
     * @return true if the count has reached zero, false if it's greater than zero
     */
    public boolean decrementCounter() {
        --refCounter;
        // Uses <= so that extra unregistrations past zero still report the set as removable.
        return refCounter <= 0;
    }

    /**
     * Get a list of the properties defined to configure access and security policy for this entity:
     * @return the list of defined configuration properties to manage, including core Access-Level property
     */
    public List<DescriptiveProperty<?>> getDefinedProperties(GatewayContext context) {

        List<DescriptiveProperty<?>> availableProps = new ArrayList<>();

        // AccessLevel is part of the framework - not something defined in the SecuredEntity
        BasicDescriptiveProperty<SecuredEntity.AccessLevel> accessLevel =
            new BasicDescriptiveProperty<>(SecuredEntity.ACCESS_LEVEL);

        // The access level property is always first in the list, ahead of any entity-specific
        // properties.
        accessLevel.setDefaultValue(annotation.defaultAccessLevel());

        availableProps.add(accessLevel);

        // assemble the properties defined for the entity:
        if (annotation.configPropDescriptionFactory() != null) {
            // Builds a new factory instance on each call; failures are logged and only the access
            // level property is returned.
            try {
                List<DescriptiveProperty<?>> props =
                        annotation.configPropDescriptionFactory().newInstance().getProperties(context);
                if (props != null && !props.isEmpty()) {
                    for (DescriptiveProperty<?> dp : props) {
                        availableProps.add(dp);
                    }
                }
            } catch (InstantiationException|IllegalAccessException e) {
                LoggerFactory.getLogger(getClass()).error("Error instantiating secured entity config property factory.", e);
            }
        }

        return availableProps;
    }

    public void setPolicyForZone(String zone, SecuredEntityPolicy policy) {
        policyCache.put(zone, policy);
    }

    public boolean hasPolicyFor(String zone) {
        return policyCache.containsKey(zone);
    }

    public SecuredEntityPolicy getPolicyForZone(String zone) {
        // The default policy is built on every call, even on a hit, and is never cached, so
        // changes to a returned default policy are lost.
        return policyCache.getOrDefault(zone, new SecuredEntityPolicy(annotation.defaultAccessLevel()));
    }

    public void clear() {
        policyCache.clear();
    }

    public void clearZone(String zone) {
        // Removing a missing zone is a no-op.
        policyCache.remove(zone);
    }

    @Override
    public String toString() {
        return "SecuredEntityPolicySet{" +
                "annotation.id=" + annotation.id() +
                ", policyCache=" + policyCache +
                ", refCounter=" + refCounter +
                '}';
    }

}
