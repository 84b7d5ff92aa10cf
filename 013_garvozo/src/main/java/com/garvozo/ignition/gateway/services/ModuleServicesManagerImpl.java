/*
 * Keeps one entry per service class, holding the registered instance, a ready flag and a set of
 * subscribed consumers, so a consumer can subscribe before the service exists. Registration only
 * stores the instance; a provider must then call notifyServiceReady, which marks its entry ready
 * and calls serviceReady on each subscriber, and notifyServiceShutdown clears the flag and calls
 * serviceShutdown. The ready and shutdown methods find the entry by instance identity, not by
 * class. Consumer callbacks run after lock is released, over a copied list. shutdown replaces the
 * map with null.
 */
package com.garvozo.ignition.gateway.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps each service class to its instance, a readiness flag and its subscribers. All map access
 * holds lock.
 */
public class ModuleServicesManagerImpl implements ModuleServicesManager {
    /**
     * A separate monitor object is needed because services itself is set to null by shutdown, so
     * it can't serve as the lock.
     */
    private final Object lock = new Object();
    private Map<Class<?>, ModuleServiceInfo> services = new HashMap<>();

    public void setup() {
    }

    public void startup() {
    }

    public void shutdown() {
        synchronized (lock) {
            if (services != null) {
                services.clear();
                // After this, only unregisterService and notifyServiceShutdown check for null and
                // return without doing anything.
                services = null;
            }
        }
    }

    public void registerService(Class<? extends ModuleService> serviceClass, ModuleService service) {
        synchronized (lock) {
            // An entry can already exist with a null service when subscribe ran first; filling it
            // in keeps its consumers and ready flag, while an entry that already has a service
            // keeps the first instance registered.
            ModuleServiceInfo info = services.get(serviceClass);
            if (info == null) {
                info = new ModuleServiceInfo();
                info.service = service;
                services.put(serviceClass, info);
            } else if (info.service == null) {
                info.service = service;
            }
        }
    }

    public void unregisterService(Class<? extends ModuleService> serviceClass) {
        synchronized (lock) {
            if (services != null) {
                // Removing the entry drops its consumers and ready flag too, so a later subscribe
                // starts from a new, empty placeholder.
                services.remove(serviceClass);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends ModuleService> T getService(Class<T> serviceClass) {
        synchronized (lock) {
            // A class that was only subscribed to has a placeholder with no service, so this
            // returns null for it as well as for an unknown class.
            ModuleServiceInfo info = services.get(serviceClass);
            if (info != null) {
                return (T) info.service;
            }
        }
        return null;
    }

    public void subscribe(Class<? extends ModuleService> serviceClass, ModuleServiceConsumer consumer) {
        boolean notify = false;
        synchronized (lock) {
            ModuleServiceInfo info = services.get(serviceClass);
            if (info == null) {
                info = new ModuleServiceInfo();
                services.put(serviceClass, info);
            }
            if (consumer != null) {
                // consumers is a HashSet, so subscribing the same consumer twice keeps one entry,
                // yet each subscribe to a ready service still calls serviceReady once more.
                info.consumers.add(consumer);
                if (info.ready) {
                    notify = true;
                }
            }
        }
        // The callback runs outside lock, so consumer code never executes while this manager's
        // monitor is held.
        if (notify) {
            consumer.serviceReady(serviceClass);
        }
    }

    public void unsubscribe(Class<? extends ModuleService> serviceClass, ModuleServiceConsumer consumer) {
        synchronized (lock) {
            ModuleServiceInfo info = services.get(serviceClass);
            if (info != null) {
                info.consumers.remove(consumer);
            }
        }
    }

    public void notifyServiceReady(ModuleService service) {
        List<ModuleServiceConsumer> toNotify = new ArrayList<>();
        Class<?> serviceClass = null;
        synchronized (lock) {
            for (Map.Entry<Class<?>, ModuleServiceInfo> entry : services.entrySet()) {
                ModuleServiceInfo info = entry.getValue();
                // Identity comparison means a placeholder with a null service never matches, and
                // break stops at the first match, so if one instance sits under two classes only
                // one class is notified, chosen by HashMap iteration order.
                if (service == info.service) {
                    serviceClass = entry.getKey();
                    // Copying the consumers lets them be called after the lock is released,
                    // unaffected by concurrent subscribe or unsubscribe.
                    toNotify.addAll(info.consumers);
                    info.ready = true;
                    break;
                }
            }
        }
        // A service that was never registered leaves serviceClass null, so nobody is notified and
        // no flag changes.
        if (serviceClass != null) {
            for (ModuleServiceConsumer consumer : toNotify) {
                consumer.serviceReady(serviceClass);
            }
        }
    }

    public void notifyServiceShutdown(ModuleService service) {
        List<ModuleServiceConsumer> toNotify = new ArrayList<>();
        Class<?> serviceClass = null;
        synchronized (lock) {
            // This check is made while holding lock.
            if (services == null) {
                return; // Guards against NPE during gateway shutdown
            }
            for (Map.Entry<Class<?>, ModuleServiceInfo> entry : services.entrySet()) {
                ModuleServiceInfo info = entry.getValue();
                if (service == info.service) {
                    serviceClass = entry.getKey();
                    toNotify.addAll(info.consumers);
                    // Only the flag is cleared; the entry and its instance remain until
                    // unregisterService removes them.
                    info.ready = false;
                    break;
                }
            }
        }
        if (serviceClass != null) {
            for (ModuleServiceConsumer consumer : toNotify) {
                consumer.serviceShutdown(serviceClass);
            }
        }
    }

    private static class ModuleServiceInfo {
        ModuleService service;
        boolean ready = false;
        Set<ModuleServiceConsumer> consumers = new HashSet<>();
    }
}
