/*
 * On the edge edition, registers a module observer that re-queries the edge plugin's availability
 * after each module add, start, stop or removal. It passes the matching ModuleAction to the
 * consumer only when availability differs from the last value seen. On other editions the
 * constructor stores nothing and registers nothing. shutdown unregisters the observer.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleObserver;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Observer for state changes of the PlatformEdition. On edge, notifies the consumer whenever a module
 * change alters the availability reported by the edge plugin.
 */
public class PlatformEditionObserver {
    private EdgePlugin edgePlugin;
    private GatewayContext context;
    private ModuleObserver moduleObserver;
    /**
     * Seeded in the constructor, so the first event reports a change only if availability moved
     * after construction.
     */
    private boolean isAvailable = false;

    public enum ModuleAction {
        ADDED, STARTED, STOPPED, REMOVED
    }

    public PlatformEditionObserver(@Nonnull EdgePlugin edgePlugin, @Nonnull Consumer<ModuleAction> consumer, @Nonnull GatewayContext context) {
        if (PlatformEdition.isEdge()) {
            this.edgePlugin = edgePlugin;
            this.context = context;
            this.isAvailable = edgePlugin.isAvailable(context);

            moduleObserver = new ModuleObserver() {
                @Override
                public void moduleAdded(GatewayModule module) {
                    if (stateChanged()) {
                        consumer.accept(ModuleAction.ADDED);
                    }
                }

                @Override
                public void moduleStarted(GatewayModule module) {
                    if (stateChanged()) {
                        consumer.accept(ModuleAction.STARTED);
                    }
                }

                @Override
                public void moduleStopped(GatewayModule module) {
                    if (stateChanged()) {
                        consumer.accept(ModuleAction.STOPPED);
                    }
                }

                @Override
                public void moduleRemoved(GatewayModule module) {
                    if (stateChanged()) {
                        consumer.accept(ModuleAction.REMOVED);
                    }
                }
            };
            context.getModuleManager().addModuleObserver(moduleObserver);

        }
    }

    public void shutdown() {
        // The null checks cover the non-edge case, where the constructor set no fields.
        if (moduleObserver != null && context != null && context.getModuleManager() != null) {
            context.getModuleManager().removeModuleObserver(moduleObserver);
        }
    }

    private boolean stateChanged() {
        if (PlatformEdition.isEdge()) {
            // The stored value is updated every time, so consecutive events with the same new
            // availability notify only once. For example, going from false to true on a module
            // start notifies STARTED, and a following add notifies nothing.
            boolean currentlyAvailable = edgePlugin.isAvailable(context);
            boolean didChange = currentlyAvailable != isAvailable;
            isAvailable = currentlyAvailable;
            return didChange;
        } else {
            // The edition is checked again on every event; off edge, no change is ever reported.
            return false;
        }
    }
}
