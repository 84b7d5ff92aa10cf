/*
 * Builds a facade over proxy gateway objects and subscribes a listener to a path with an empty
 * provider. It then clears the project's default tag provider and unsubscribes the same path and
 * listener. The test expects exactly one unsubscribe call, carrying one path, to reach the gateway
 * tag manager, so a subscription made under the old default is still dropped after the default
 * changes.
 */
package com.garvozo.ignition.gateway.tags.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * A project's tag manager facade in front of the gateway tag manager, which records the paths it
 * is asked to subscribe and unsubscribe.
 */
class ProjectDefaultTagManagerFacadeTest {

    /**
     * Each entry is the path list of one unsubscribeAsync call that reached the proxied tag
     * manager.
     */
    private final List<List<?>> unsubscribed = new ArrayList<>();

    private GatewayContext gatewayContext() {
        GatewayTagManager tagManager = (GatewayTagManager) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {GatewayTagManager.class}, (proxy, method, args) -> {
                // Only unsubscribeAsync calls whose first argument is a list are recorded; every
                // call, recorded or not, gets the return value below.
                if (method.getName().equals("unsubscribeAsync") && args[0] instanceof List<?> paths) {
                    unsubscribed.add(paths);
                }
                // Methods returning a CompletableFuture get one already completed with null so the
                // facade's async calls finish; all other methods get null.
                return CompletableFuture.class.isAssignableFrom(method.getReturnType())
                    ? CompletableFuture.completedFuture(null) : null;
            });
        // The context proxy answers getTagManager with the tag manager proxy and returns null for
        // every other method.
        return (GatewayContext) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {GatewayContext.class},
            (proxy, method, args) -> method.getName().equals("getTagManager") ? tagManager : null);
    }

    @Test
    void listenerOfDefaultPathUnsubscribesAfterDefaultProviderIsCleared() {
        // A one-element array lets the overriding method see the change made later in the test.
        String[] defaultProvider = {"default"};
        ProjectDefaultTagManagerFacade facade = new ProjectDefaultTagManagerFacade(
            gatewayContext(), LoggerEx.newBuilder().build("test")) {
            @Override
            protected String getDefaultTagProvider() {
                return defaultProvider[0];
            }

            @Override
            protected String getDefaultDatabaseName() {
                return null;
            }
        };
        // The empty provider name makes this a path that depends on the project's default
        // provider.
        TagPath path = new BasicTagPath("", List.of("Folder", "Tag"));
        TagChangeListener listener = event -> {};

        facade.subscribeAsync(List.of(path), List.of(listener));
        // the project's default tag provider is cleared
        defaultProvider[0] = "";
        facade.setDefaultTagProvider("");
        // Calls recorded while the default provider changed are discarded, so only the unsubscribe
        // below is counted.
        unsubscribed.clear();
        facade.unsubscribeAsync(List.of(path), List.of(listener));

        assertEquals(1, unsubscribed.size());
        assertEquals(1, unsubscribed.get(0).size(), "the subscription is dropped at the gateway tag manager");
    }
}
