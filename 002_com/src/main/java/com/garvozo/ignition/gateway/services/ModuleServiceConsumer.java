package com.garvozo.ignition.gateway.services;

/**
 * Interface that defines callbacks for consumers of module services.
 * Services provide a mechanism for consuming Ignition modules to exchange
 * functionality with other modules in running in the server.
 *
 * @see ModuleServicesManager
 *
 */
public interface ModuleServiceConsumer {

	/**
	 * Called when the Service is registered with the context and is ready to get used by consumer.
	 *
	 * @param serviceClass the class that represents this service
	 */
	void serviceReady(Class<?> serviceClass);

	/**
	 * Called when the Service is no longer available.
	 *
	 * @param serviceClass the class that represents this service
	 */
	void serviceShutdown(Class<?> serviceClass);
}
