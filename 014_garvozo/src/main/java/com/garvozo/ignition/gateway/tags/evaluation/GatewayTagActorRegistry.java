/*
 * Adds and removes tag actor factories in groups keyed by each factory's classification;
 * registering creates a missing group, while unregistering an unknown classification does nothing.
 */
package com.garvozo.ignition.gateway.tags.evaluation;

public class GatewayTagActorRegistry extends TagActorRegistry {

    public void register(TagActorFactory factory) {
        getOrCreateClassification(factory.getActorClassification())
            .add(factory);
    }

    public void unregister(TagActorFactory factory) {
        ClassificationRegistry r = map.get(factory.getActorClassification());
        if (r != null) {
            r.remove(factory);
        }
    }

}
