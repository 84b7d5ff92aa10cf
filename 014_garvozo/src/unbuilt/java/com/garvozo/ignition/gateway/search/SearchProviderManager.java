/*
 * Keeps a registry of search providers keyed by name. setup stores the gateway context and
 * registers a tag search provider, and shutdown empties the registry.
 */
package com.garvozo.ignition.gateway.search;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.search.TagSearchProvider;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchProviderManager {

    private final Logger logger = LoggerFactory.getLogger("tags.search");

    private Map<String, GatewaySearchProvider> map = new HashMap<>();
    private GatewayContext context;

    public void registerProvider(GatewaySearchProvider provider){
        // Registering a second provider with the same name replaces the first one.
        map.put(provider.getName(), provider);
    }

    public void unregisterProvider(String providerName){
        map.remove(providerName);
    }


    public void setup(GatewayContext context) {
        this.context = context;
        TagSearchProvider tagSearch = new TagSearchProvider(context);
        registerProvider(tagSearch);
    }

    public void startup() {

    }

    public void shutdown() {
        // After this call, lookups return null until setup or registerProvider adds providers
        // again.
        map.clear();
    }

    public GatewaySearchProvider getSearchProvider(String name) {
        // Returns null when no provider is registered under the given name.
        return map.get(name);
    }

}
