/*
 * Keeps an in-memory, searchable copy of the resources in the collection named "local" and answers
 * queries against it. The nested Factory admits only that collection and builds one Lifecycle for
 * it, which decodes each resource into its path plus a list of named string fields. Change
 * callbacks keep the map current, and the write lock taken in onBeforeChanges and released in
 * onAfterChanges keeps search, which holds the read lock, out while a change is in progress.
 * startup must run before search, since search fails with an exception when no "local" lifecycle
 * exists.
 */
package com.garvozo.ignition.gateway.web.search;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceChangeContext;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;

public class ResourceSearchCache {
    private final ConfigurationManager configManager;
    private final Factory factory;

    public ResourceSearchCache(ConfigurationManager configManager) {
        this.configManager = configManager;
        this.factory = new Factory(configManager);
    }


    public void startup() {
        factory.startup();
    }

    /**
     * Throws NoSuchElementException from orElseThrow when the factory holds no lifecycle for
     * "local", for example before startup has run.
     */
    public List<ResourceSearchResult> search(QueryContext context) {
        return factory.getLifecycle("local")
            .map(lifecycle -> lifecycle.search(context))
            .orElseThrow();
    }

    /**
     * searchFields pairs each field name with its string value, in the order the route delegate
     * lists its search fields.
     */
    private record SearchableResource(ResourcePath path, List<Pair<String, String>> searchFields) {}
    /**
     * matchedField is the one field that scored highest for this resource, and strength is the
     * score the QueryContext gave it.
     */
    public record ResourceSearchResult(ResourcePath path, Pair<String, String> matchedField, int strength) {}

    private class Lifecycle extends ResourceCollectionLifecycle {
        private final ReadWriteLock lock = new ReentrantReadWriteLock();
        /**
         * Keyed by resource path, so a later decode of the same path replaces the earlier entry.
         */
        private final Map<ResourcePath, SearchableResource> resourceMap = new HashMap<>();

        Lifecycle(RuntimeResourceCollection resourceCollection) {
            super(resourceCollection);
        }

        /**
         * Scores every field through the context and keeps the strongest, so fields scoring 50 and
         * 100 yield one result with strength 100. Fields the context rejects are dropped, and a
         * resource with no matching field gives an empty result.
         */
        private Optional<ResourceSearchResult> match(QueryContext context, SearchableResource resource) {
            // there might be multiple matches, so find the max strength, if present
            return resource.searchFields.stream()
                .map(field -> context.matches(field.getRight()).map(strength -> new ResourceSearchResult(resource.path, field, strength)))
                .flatMap(Optional::stream)
                .max(Comparator.comparingInt(ResourceSearchResult::strength));
        }

        /**
         * Each resource yields at most one result, so the list never holds two entries for the
         * same path. The list is not sorted.
         */
        public List<ResourceSearchResult> search(QueryContext context) {
            lock.readLock().lock();
            try {
                return resourceMap.values().stream()
                    .map(resource -> match(context, resource))
                    .flatMap(Optional::stream)
                    .toList();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        protected void onBeforeChanges(ResourceChangeContext context) {
            // The lock stays held after this method returns and is released only in
            // onAfterChanges, so these two calls must come in pairs on the same thread.
            lock.writeLock().lock();
        }

        @Override
        protected void onAfterChanges() {
            lock.writeLock().unlock();
        }

        /**
         * Gives an empty result when the resource type has no registered meta, the meta has no
         * route delegate, or the codec finds the resource invalid. Such resources never enter the
         * map.
         */
        private Optional<SearchableResource> decodeToSearchable(Resource resource) {
            return configManager.getResourceTypeMetaRegistry()
                .find(resource.getResourceType())
                .flatMap(meta -> meta.getRouteDelegate().flatMap(routeDelegate ->
                    meta.getCodec()
                        .decodeIfValid(resource)
                        .map(decoded -> {
                            List<Pair<String, String>> searchFields = routeDelegate.getSearchFields()
                                // value is not found if the field is not a String, so that will be a no-op for us
                                .stream()
                                .map(field -> resolve(decoded, routeDelegate, field))
                                .flatMap(Optional::stream)
                                .toList();
                            return new SearchableResource(resource.getResourcePath(), searchFields);
                        })
                ));
        }

        /**
         * "name" and "description" come straight from the decoded resource, while "enabled" and
         * "mode" are never searchable. Any other name is looked up in the decoded config through
         * the route delegate and kept only if its value is a String. A null value or a null config
         * gives an empty result.
         */
        private Optional<Pair<String, String>> resolve(DecodedResource<?> resource, ResourceRouteDelegate<?> routeDelegate, String fieldName) {
            return switch (fieldName) {
                case "name" -> Optional.ofNullable(resource.name()).map(name -> Pair.of(fieldName, name));
                case "description" -> Optional.ofNullable(resource.description()).map(desc -> Pair.of(fieldName, desc));
                case "enabled" -> Optional.<Pair<String, String>>empty();
                case "mode" -> Optional.<Pair<String, String>>empty();
                // The raw cast lets the wildcard-typed delegate accept the wildcard-typed config,
                // whose type parameters the compiler cannot match.
                default -> resource.config() != null
                            ? ((ResourceRouteDelegate) routeDelegate).findFieldValue(resource.config(), fieldName)
                                    .filter(String.class::isInstance)
                                    .map(stringValue -> Pair.of(fieldName, (String) stringValue))
                            : Optional.empty();
            };
        }

        @Override
        protected void onStartup(List<Resource> resources) {
            for (Resource r : resources) {
                // A resource that cannot be decoded is skipped rather than stored with no fields.
                decodeToSearchable(r).ifPresent(searchableResource ->
                    resourceMap.put(r.getResourcePath(), searchableResource)
                );
            }
        }

        @Override
        protected void onShutdown(List<ResourceId> resourceIds) {
        }

        @Override
        protected void onResourcesCreated(List<Resource> resources) {
            for (Resource r : resources) {
                decodeToSearchable(r).ifPresent(searchableResource ->
                    resourceMap.put(r.getResourcePath(), searchableResource)
                );
            }
        }

        @Override
        protected void onResourcesModified(List<Resource> resources) {
            for (Resource r : resources) {
                // When the new version fails to decode, nothing is put, so any earlier entry for
                // this path stays in the map.
                decodeToSearchable(r).ifPresent(searchableResource ->
                    resourceMap.put(r.getResourcePath(), searchableResource)
                );
            }
        }

        @Override
        protected void onResourcesDeleted(List<ResourceId> resourceIds) {
            for (ResourceId id : resourceIds) {
                // Removing a path that was never stored, for example one that failed to decode, is
                // a no-op.
                resourceMap.remove(id.getResourcePath());
            }
        }
    }

    private class Factory extends ResourceCollectionLifecycleFactory<Lifecycle> {
        private final ResourceFilter filter;

        private Factory(ConfigurationManager manager) {
            super(manager);

            // The type list is read once, when the factory is built, so types registered in the
            // registry later are not part of the filter.
            this.filter = new ResourceFilter(
                7,
                manager.getResourceTypeMetaRegistry()
                    .getAllTypes()
                    .stream()
                    .map(ResourceTypeMeta::getResourceType)
                    .toList()
            );
        }

        @Override
        public Lifecycle createLifecycle(RuntimeResourceCollection collection) {
            return new Lifecycle(collection);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            return filter;
        }

        @Override
        public Predicate<RuntimeResourceCollection> getResourceCollectionFilter() {
            // only local resources are supported
            return collection -> "local".equals(collection.getName());
        }
    }
}
