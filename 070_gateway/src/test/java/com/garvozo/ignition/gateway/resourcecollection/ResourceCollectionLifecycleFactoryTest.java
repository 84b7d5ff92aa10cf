/*
 * Drives a ResourceCollectionLifecycleFactory against a proxy manager that keeps its listeners in
 * a list and reports a single collection named demo. Each lifecycle the factory builds is also
 * recorded in created, so the counts show how many were made. The test keeps the listener
 * registered at startup and calls it directly after shutdown. No lifecycle may result from that,
 * while the next startup must build a new one and run it.
 */
package com.garvozo.ignition.gateway.resourcecollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionChangeEvent;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * A factory with one lifecycle per collection, on a manager that, like the gateway's, delivers an
 * event to the listeners registered when delivery began.
 */
class ResourceCollectionLifecycleFactoryTest {

    /**
     * Filled and emptied only by the proxy's addListener and removeListener calls.
     */
    private final List<ResourceCollectionListener> listeners = new ArrayList<>();
    /**
     * Every lifecycle createLifecycle has built, in creation order.
     */
    private final List<ResourceCollectionLifecycle> created = new ArrayList<>();
    /**
     * The proxy's find returns this one collection for any name it is given.
     */
    private final RuntimeResourceCollection project = new RuntimeResourceCollection(
        List.of(new NamedManifest("demo", new ResourceCollectionManifest("Demo", "", true, false, ""))), Map.of());

    /**
     * Only the five method names in the switch are answered. Any other call throws
     * UnsupportedOperationException naming the method, so the test fails if the factory relies on
     * anything else.
     */
    private final ResourceCollectionManager manager = (ResourceCollectionManager) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ResourceCollectionManager.class}, (proxy, method, args) ->
            switch (method.getName()) {
                case "addListener" -> listeners.add((ResourceCollectionListener) args[0]);
                case "removeListener" -> listeners.remove(args[0]);
                case "getNames" -> List.of("demo");
                case "find" -> Optional.of(project);
                // pull always yields an empty list.
                case "pull" -> List.of();
                default -> throw new UnsupportedOperationException(method.getName());
            });

    /**
     * Accepts all resources and records each lifecycle it creates. The lifecycle callbacks do
     * nothing, so only creation and running state can be observed.
     */
    private final ResourceCollectionLifecycleFactory<ResourceCollectionLifecycle> factory =
        new ResourceCollectionLifecycleFactory<>(manager) {
            @Override
            protected ResourceFilter getResourceFilter() {
                return ResourceFilter.ALL_RESOURCES;
            }

            @Override
            public ResourceCollectionLifecycle createLifecycle(RuntimeResourceCollection resourceCollection) {
                ResourceCollectionLifecycle lifecycle = new ResourceCollectionLifecycle(resourceCollection) {
                    protected void onStartup(List<Resource> resources) {}
                    protected void onShutdown(List<ResourceId> resources) {}
                    protected void onResourcesCreated(List<Resource> resources) {}
                    protected void onResourcesModified(List<Resource> resources) {}
                    protected void onResourcesDeleted(List<ResourceId> resourceIds) {}
                };
                created.add(lifecycle);
                return lifecycle;
            }
        };

    @Test
    void eventReachingAShutDownFactoryStartsNothingUntilItStartsAgain() {
        factory.startup();
        // Captured while still registered, so events can reach it after shutdown whatever the
        // factory does to its registration.
        ResourceCollectionListener listener = listeners.get(0);
        // One lifecycle for the one name getNames returns.
        assertEquals(1, created.size());

        factory.shutdown();
        // delivered from the list as it stood before the shutdown
        listener.collectionUpdated(ResourceCollectionChangeEvent.updated("demo"));
        // Neither an update nor an add arriving after shutdown may build a lifecycle or leave one
        // listed by the factory.
        listener.collectionAdded(ResourceCollectionChangeEvent.added("demo"));
        assertEquals(1, created.size());
        assertTrue(factory.getLifecycles().isEmpty());

        // The restart builds a second lifecycle, which must be running and be the only one the
        // factory reports.
        factory.startup();
        assertEquals(2, created.size());
        assertTrue(created.get(1).isRunning());
        assertEquals(List.of(created.get(1)), factory.getLifecycles());
    }
}
