/*
 * Keeps a registry, keyed by service class, of each module service instance, its ready flag and
 * the consumers subscribed to it, all guarded by one lock object. A service is registered under
 * its class. notifyServiceReady then finds it by identity, sets it ready and calls serviceReady on
 * each consumer, and notifyServiceShutdown clears the flag and calls serviceShutdown. A consumer
 * may subscribe before the service exists, which creates an entry that a later registerService
 * fills in. A consumer that subscribes to a service already ready is told at once. Callbacks run
 * on a copied consumer list, outside the lock.
 */
package com.garvozo.ignition.gateway.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class designed to keep track of registered {@link ModuleService} and 
 * {@link ModuleServiceConsumer} instances. 
 */
public class ModuleServicesManagerImpl implements ModuleServicesManager {
	
    /**
     * One entry per service class. service stays null while only consumers have subscribed, and
     * ready is changed only by the two notify methods.
     */
    private static class ModuleServiceInfo {
        // The actual module service instance
        ModuleService service;
        // Whether or not the service is ready
        boolean ready = false;
        // Set of module service consumers
        Set<ModuleServiceConsumer> consumers = new HashSet<ModuleServiceConsumer>();
    }

	/**
	 * The single monitor for the services map, which is a plain HashMap; every read and write of
	 * it happens inside synchronized (lock).
	 */
	private final Object lock = new Object();
	
	// Maps MODULE SERVICE CLASSES to a wrapper that contains the module service instance and the collection of module service consumers. 
    private Map<Class<?>, ModuleServiceInfo> services = new HashMap<Class<?>, ModuleServiceInfo>();
    
	public void setup() { }

    public void startup() { 
    }
	
    /**
     * Empties and drops the map. Afterwards unregisterService and notifyServiceShutdown see null
     * and return without doing anything.
     */
    public void shutdown() {
        synchronized (lock) {
            if (services != null) {
				services.clear();
				services = null;
            }
        }
    }
	
	/**
	 * Registering does not mark the service ready or tell any consumer; that takes a separate
	 * notifyServiceReady call with the same instance.
	 */
	@Override
	public void registerService(Class<? extends ModuleService> serviceClass, ModuleService service) {
        synchronized (lock) {
            ModuleServiceInfo info = services.get(serviceClass);
            if (info == null) {
                info = new ModuleServiceInfo();
                info.service = service;
                services.put(serviceClass, info);
			}
			else if (info.service == null) {
					info.service = service;
            }
        }
	}

	@Override
	public void unregisterService(Class<? extends ModuleService> serviceClass) {
        synchronized (lock) {
            // Removes the whole entry, consumers included, without telling them. A later
            // registration under the same class therefore starts with no subscribers.
            if( services != null)
				services.remove(serviceClass);
        }
	}

	@SuppressWarnings("unchecked")
	public <T extends ModuleService> T getService(Class<T> serviceClass) {
        synchronized (lock) {
            // Returns null both for an unknown class and for an entry that only has consumers. A
            // registered service is returned whether or not it is ready.
            ModuleServiceInfo info = services.get(serviceClass);
            if (info != null) {
                return (T) info.service;
			} 
			else {
                return null;
            }
        }
    }

	public void subscribe(Class<? extends ModuleService> serviceClass, ModuleServiceConsumer consumer) {
        boolean callConsumer = false;
        synchronized (lock) {
            // The entry is created even when consumer is null, reserving the slot that
            // registerService fills later.
            ModuleServiceInfo info = services.get(serviceClass);
            if (info == null) {
                info = new ModuleServiceInfo();
                services.put(serviceClass, info);
            }
            if (consumer != null) {
                // The consumers field is a HashSet, so a consumer equal to one already subscribed
                // is kept only once.
                info.consumers.add(consumer);
                if (info.ready) {
				callConsumer = true;
                }
            }
		}
        // If the service is already ready, tell the new consumer right away (outside the lock).
        if (callConsumer) {
            consumer.serviceReady(serviceClass);
        }
	}

	public void unsubscribe(Class<? extends ModuleService> serviceClass, ModuleServiceConsumer consumer) {
        synchronized (lock) {
			ModuleServiceInfo info = services.get(serviceClass);
            // An entry left with no consumers stays in the map; an unknown class does nothing.
            if (info != null) {
                info.consumers.remove(consumer);
            }
        }
	}

	/**
	 * Marks the given registered service as ready and notifies its consumers.
	 */ 
	@Override
	public void notifyServiceReady(ModuleService service) {
		Class<?> serviceClass = null;
		// Consumers are copied while the lock is held so the callbacks can run without it while
		// other threads subscribe or unsubscribe.
		List<ModuleServiceConsumer> consumers = new ArrayList<ModuleServiceConsumer>();
        synchronized (lock) {
            for (Map.Entry<Class<?>, ModuleServiceInfo> entry : services.entrySet()) {
                ModuleServiceInfo info = entry.getValue();
                // Matching is by reference, not by key, and stops at the first entry that holds
                // this exact instance, in HashMap iteration order.
                if( service == info.service ) {
                    serviceClass=entry.getKey(); 
					consumers.addAll(info.consumers);
					info.ready=true; 
					break;
                }
            }
        }
		// An instance that was never registered matches nothing and leaves serviceClass null, so
		// no consumer is called.
		if( serviceClass != null ) {
				for( ModuleServiceConsumer consumer : consumers) {
					consumer.serviceReady(serviceClass);
				}
            }
        }
	
	@Override
	public void notifyServiceShutdown(ModuleService service) {
		Class<?> serviceClass = null;
		List<ModuleServiceConsumer> consumers = new ArrayList<ModuleServiceConsumer>();
        synchronized (lock) {
			// Returns quietly once shutdown has dropped the map.
			if(services==null)
				return;
            for (Map.Entry<Class<?>, ModuleServiceInfo> entry : services.entrySet()) {
                ModuleServiceInfo info = entry.getValue();
                if( service == info.service ) {
                    serviceClass=entry.getKey(); 
					consumers.addAll(info.consumers);
					// Only the flag is cleared; the entry and its consumers stay, so a later
					// notifyServiceReady for the same instance tells them again.
					info.ready=false; 
					break;
                }
            }
            
        }
		if( serviceClass != null ) {
				for( ModuleServiceConsumer consumer : consumers) {
					consumer.serviceShutdown(serviceClass);
				}
            }
        }
	}
